/*
 * Tests legacy live queries. The list observer reports insertion, update, move and deletion
 * indices, and the signal-next variant holds events until signalled. Single-document observers are
 * checked with document hashes, and the collections observer is checked last. `settle` proves that
 * no events are pending by waiting for a throwaway observer's initial event. The `Seen` wrapper
 * lets the tests queue documents together with their event.
 */
package live.ditto

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LiveQueryTest {
    @TempDir
    lateinit var dir: File

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: error("no event")

    /** Returns once every event already due has gone out: events go out in order on one thread. */
    private fun Ditto.settle() {
        val latch = CountDownLatch(1)
        // The tests never write to `barrier`, so its observer fires only with the initial event.
        // The handle is closed right after.
        store["barrier"].findAll().observeLocal { _, _ -> latch.countDown() }.also { assertTrue(latch.await(5, TimeUnit.SECONDS)) }.close()
    }

    private fun ids(docs: List<DittoDocument>) = docs.map { it.id.value }

    /**
     * `update` casts without checking and throws `ClassCastException` if the event is `Initial`.
     */
    private class Seen(val docs: List<DittoDocument>, val event: DittoLiveQueryEvent) {
        val update get() = event as DittoLiveQueryEvent.Update
    }

    @Test
    fun observeLocalEvents() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        listOf(1, 2, 3).forEach { c.upsert(mapOf("_id" to "d$it", "n" to it)) }
        val seen = LinkedBlockingQueue<Seen>()
        // The handler throws on `Initial`, and later events still arrive. The results are sorted
        // ascending by `n` and limited to n < 10.
        val lq = c.find("n < :max", mapOf("max" to 10)).sort("n", DittoSortDirection.Ascending).observeLocal { docs, event ->
            seen += Seen(docs, event)
            if (event is DittoLiveQueryEvent.Initial) error("handler failure")
        }
        seen.next().let {
            assertIs<DittoLiveQueryEvent.Initial>(it.event)
            assertEquals(listOf("d1", "d2", "d3"), ids(it.docs))
        }
        // With n = 0, `d0` enters at index 0, and `oldDocuments` is the list from before the
        // change.
        c.upsert(mapOf("_id" to "d0", "n" to 0))
        seen.next().let {
            assertEquals(listOf("d0", "d1", "d2", "d3"), ids(it.docs))
            assertEquals(listOf("d1", "d2", "d3"), ids(it.update.oldDocuments))
            assertEquals(listOf(0), it.update.insertions)
        }
        // `d2` stays at index 2, so `updates` is `[2]`, and its old version still lacks `x`.
        c.findById("d2").update { it["x"].set(true) }
        seen.next().update.let {
            assertEquals(listOf(2), it.updates)
            assertNull(it.oldDocuments[2].value["x"])
        }
        // With n = 5, `d1` goes from index 1 to the end, index 3. It is reported only as `Move(1,
        // 3)`.
        c.findById("d1").update { it["n"].set(5) }
        seen.next().let {
            assertEquals(listOf("d0", "d2", "d3", "d1"), ids(it.docs))
            assertEquals(listOf(DittoLiveQueryMove(1, 3)), it.update.moves)
            assertEquals(emptyList(), it.update.updates + it.update.insertions + it.update.deletions)
        }
        // `d3` with n = 11 leaves the filter from index 2 of `d0, d2, d3, d1`. `other` (n = 20)
        // never matches, so the next event has no insertions.
        c.upsert(mapOf("_id" to "d3", "n" to 11))
        c.upsert(mapOf("_id" to "other", "n" to 20))
        seen.next().update.let { assertEquals(listOf(2) to emptyList(), it.deletions to it.insertions) }
        lq.close()
        // Once the query is closed, a matching upsert must produce nothing, and `settle` makes
        // sure nothing is still pending.
        c.upsert(mapOf("_id" to "late", "n" to 1))
        ditto.settle()
        assertTrue(seen.isEmpty())
    }

    @Test
    fun observeLocalWithNextSignalWaitsForSignal() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        val seen = LinkedBlockingQueue<Pair<Seen, DittoSignalNextCallback>>()
        val lq = c.findAll().observeLocalWithNextSignal(object : DittoLiveQueryWithNextSignalCallback {
            override fun update(docs: List<DittoDocument>, event: DittoLiveQueryEvent, signalNext: DittoSignalNextCallback) {
                seen += Seen(docs, event) to signalNext
            }
        })
        // The initial event is empty. The two upserts that follow are held back until
        // `signalNext`, then arrive as one event with insertions `[0, 1]`.
        val (initial, signal) = seen.next()
        assertEquals(emptyList(), initial.docs)
        c.upsert(mapOf("_id" to "a"))
        c.upsert(mapOf("_id" to "b"))
        ditto.settle()
        assertTrue(seen.isEmpty())
        signal.signalNext()
        seen.next().first.update.let { assertEquals(listOf(0, 1), it.insertions) }
        lq.close()
        val lambdaSeen = LinkedBlockingQueue<DittoLiveQueryEvent>()
        // This handler signals at once, so each change is delivered.
        val lambda = c.find("_id == 'b'").observeLocalWithNextSignal { _, event, signalNext -> lambdaSeen += event; signalNext() }
        assertIs<DittoLiveQueryEvent.Initial>(lambdaSeen.next())
        c.findById("b").update { it["v"].set(1) }
        assertEquals(listOf(0), (lambdaSeen.next() as DittoLiveQueryEvent.Update).updates)
        lambda.close()
    }

    @Test
    fun findByIdObserversAndDocumentHashes() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.upsert(mapOf("_id" to "a", "v" to 1))
        val seen = LinkedBlockingQueue<Pair<DittoDocument?, DittoSingleDocumentLiveQueryEvent>>()
        val lq = c.findById("a").observeLocal(object : DittoSingleDocumentLiveQueryCallback {
            override fun update(document: DittoDocument?, event: DittoSingleDocumentLiveQueryEvent) {
                seen += document to event
            }
        })
        val (first, initial) = seen.next()
        assertTrue(initial.isInitial)
        // The hash of the initial document equals the hash computed from a fresh `exec` of the
        // same id.
        assertEquals(initial.hash(first), initial.hash(c.findById("a").exec()))
        c.findById("a").update { it["v"].set(2) }
        val (second, update) = seen.next()
        assertEquals(1, update.oldDocument!!.get("v").int)
        assertEquals(2, second!!.get("v").int)
        // In the update event, the old document hashes like the initial document, the changed
        // document hashes differently, and null hashes the same in both events.
        assertEquals(update.hash(update.oldDocument), initial.hash(first))
        assertNotEquals(update.hash(second), update.hash(first))
        assertNotEquals(update.hashMnemonic(second), update.hashMnemonic(first))
        assertEquals(update.hash(null), initial.hash(null))
        // After removal, the observer receives a null document.
        c.findById("a").remove()
        assertNull(seen.next().first)
        lq.close()

        val signalled = LinkedBlockingQueue<List<DittoDocument>>()
        // An id with no document gives a null document at first, which `listOfNotNull` turns into
        // an empty list.
        val missing = c.findById("b").observeLocalWithNextSignal { doc, _, signalNext -> signalled += listOfNotNull(doc); signalNext() }
        assertEquals(emptyList(), signalled.next())
        c.upsert(mapOf("_id" to "b"))
        assertEquals(listOf("b"), ids(signalled.next()))
        missing.close()

        val events = LinkedBlockingQueue<Seen>()
        val all = c.findAll().observeLocal { docs, event -> events += Seen(docs, event) }
        val before = events.next()
        c.upsert(mapOf("_id" to "b", "v" to 1))
        val after = events.next()
        // For lists, hashing the old documents of an update gives the previous event's hash and
        // mnemonic, while the new list hashes differently.
        assertEquals(before.event.hash(before.docs), after.event.hash(after.update.oldDocuments))
        assertEquals(before.event.hashMnemonic(before.docs), after.event.hashMnemonic(after.update.oldDocuments))
        assertNotEquals(before.event.hash(before.docs), after.event.hash(after.docs))
        all.close()
    }

    @Test
    fun collectionsExecAndObserve() = withDitto(dir) { ditto ->
        ditto.store["cars"]
        assertEquals(listOf("cars"), ditto.store.collections().exec().map { it.name })
        val seen = LinkedBlockingQueue<DittoCollectionsEvent>()
        val lq = ditto.store.collections().observeLocal(object : DittoCollectionsCallback {
            override fun update(event: DittoCollectionsEvent) {
                seen += event
            }
        })
        // The initial event lists `cars`. The first write to `dogs` adds it at index 1.
        assertEquals(listOf("cars"), seen.next().collections.map { it.name })
        ditto.store["dogs"].upsert(mapOf("_id" to 1))
        seen.next().let {
            assertEquals(listOf("cars", "dogs"), it.collections.map { c -> c.name })
            assertEquals(listOf(1), it.insertions)
        }
        lq.close()
    }
}
