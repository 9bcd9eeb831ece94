/*
 * Tests the query-language store API: every statement kind, error reasons, interplay with the
 * legacy collection API, store observers, sync subscriptions and attachment tokens. Each test body
 * runs inside `withDitto` with the temporary directory. The helpers wait on queued observer
 * events, read plain document values back with a blocking query, and unwrap the reason of an
 * expected `StoreError`.
 */
package live.ditto

import java.io.File
import java.lang.ref.Reference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import live.ditto.DittoError.StoreErrorReason
import org.junit.jupiter.api.io.TempDir

class DqlTest {
    @TempDir
    lateinit var dir: File

    /**
     * Fails with "no event" if nothing arrives within 5 seconds.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, SECONDS) ?: error("no event")

    /**
     * Runs the query blocking and returns only each item's value map. The arguments default to an
     * empty map.
     */
    private fun Ditto.select(query: String, args: Map<String, Any?> = mapOf()) =
        store.executeBlocking(query, args).getItems().map { it.value }

    private fun storeError(block: () -> Unit) = assertFailsWith<DittoError.StoreError> { block() }.reason

    @Test
    fun executeEachStatementKind() = withDitto(dir) { ditto ->
        val store = ditto.store
        // `execute` suspends, so it runs under `runBlocking`. Document `b` has no `_id`, yet two
        // mutated ids come back, one of them `a`.
        val insert = runBlocking {
            val args = mapOf("a" to mapOf("_id" to "a", "n" to 1), "b" to mapOf("n" to 2))
            store.execute("INSERT INTO COLLECTION cars DOCUMENTS (:a), (:b)", args)
        }
        val ids = insert.mutatedDocumentIds()
        assertEquals(2, ids.size)
        assertTrue(DittoDocumentId("a") in ids)
        // An INSERT reports mutated ids but returns no items.
        assertEquals(emptyList(), insert.getItems())
        insert.close()
        store.executeBlocking("INSERT INTO cars DOCUMENTS ({'_id': 'c', 'n': 3, 'o': {'k': [1]}})")

        val result = runBlocking { store.execute("SELECT * FROM cars WHERE n >= :min", mapOf("min" to 2)) }
        // With `min` at 2, only n = 2 and n = 3 match, in that order.
        assertEquals(listOf(2, 3), result.getItems().map { it.value["n"] })
        val item = result.getItems()[1]
        assertEquals(mapOf("_id" to "c", "n" to 3, "o" to mapOf("k" to listOf(1))), item.value)
        // `dematerialize` drops the item's loaded value, and `materialize` loads an equal value
        // again.
        assertTrue(item.isMaterialized())
        item.dematerialize()
        assertFalse(item.isMaterialized())
        assertEquals(item.value, item.materialize())
        assertEquals("""{"_id":"c","n":3,"o":{"k":[1]}}""", item.jsonString())
        // The CBOR bytes of the same document, read by a separate query, match byte for byte.
        assertContentEquals(item.cborData(), store.executeBlocking("SELECT * FROM cars WHERE _id = 'c'").getItems()[0].cborData())
        item.close()
        result.close()

        // `o.k[1] = 2` writes past the end of `[1]`, giving `[1, 2]`, as the next assertion shows.
        val update = store.executeBlocking("UPDATE cars SET color = :c, o.k[1] = 2 WHERE n = 3", mapOf("c" to "red"))
        assertEquals(setOf(DittoDocumentId("c")), update.mutatedDocumentIds())
        val updated = mapOf("_id" to "c", "n" to 3, "color" to "red", "o" to mapOf("k" to listOf(1, 2)))
        assertEquals(updated, ditto.select("SELECT * FROM cars WHERE _id = 'c'")[0])
        assertEquals(setOf(DittoDocumentId("a")), store.executeBlocking("DELETE FROM cars WHERE n = 1").mutatedDocumentIds())
        // After DELETE removed `a`, EVICT removes the remaining two documents, `b` and `c`.
        assertEquals(2, store.executeBlocking("EVICT FROM cars").mutatedDocumentIds().size)
        assertEquals(emptyList(), ditto.select("SELECT * FROM cars"))
    }

    @Test
    fun errors(): Unit = withDitto(dir) { ditto ->
        val store = ditto.store
        // An unknown statement is `QueryInvalid`. A placeholder without a value is
        // `QueryArgumentsInvalid`. A non-map document is a `ValidationError` with reason
        // `NotAMap`.
        assertIs<StoreErrorReason.QueryInvalid>(storeError { store.executeBlocking("DROP TABLE cars") })
        assertEquals(StoreErrorReason.QueryArgumentsInvalid, storeError { store.executeBlocking("SELECT * FROM cars WHERE n = :n") })
        val notAMap = assertFailsWith<DittoError.ValidationError> { store.executeBlocking("INSERT INTO cars DOCUMENTS (1)") }
        assertEquals(DittoError.ValidationErrorReason.NotAMap, notAMap.reason)
        val twice = mapOf("a" to mapOf("_id" to 1), "b" to mapOf("_id" to 2))
        // Repeating `:a` in one INSERT fails as a whole. The following SELECT shows that neither
        // `a` nor `b` was written.
        assertIs<StoreErrorReason.QueryError>(storeError { store.executeBlocking("INSERT INTO cars DOCUMENTS (:a), (:b), (:a)", twice) })
        assertEquals(emptyList(), ditto.select("SELECT * FROM cars"))
        store.executeBlocking("INSERT INTO cars DOCUMENTS (:a)", twice)
        // Changing `_id` in an UPDATE is a `QueryError`.
        assertIs<StoreErrorReason.QueryError>(storeError { store.executeBlocking("UPDATE cars SET _id = 5") })
    }

    @Test
    fun dqlAndLegacySeeEachOther() = withDitto(dir) { ditto ->
        val cars = ditto.store["cars"]
        ditto.store.executeBlocking("INSERT INTO cars DOCUMENTS (:d)", mapOf("d" to mapOf("_id" to "dql", "make" to "Ford")))
        assertEquals("Ford", cars.findById("dql").exec()!!.get("make").string)
        assertEquals(listOf("dql"), cars.find("make == 'Ford'").exec().map { it.id.value })
        // A legacy counter reads back through DQL as the plain number 2.0, and a register as the
        // plain string "r".
        cars.upsert(mapOf("_id" to "legacy", "make" to "Kia", "count" to DittoCounter(2.0)))
        cars.findById("legacy").update { it["reg"].set(DittoRegister("r")) }
        val legacy = mapOf("_id" to "legacy", "make" to "Kia", "count" to 2.0, "reg" to "r")
        assertEquals(listOf(legacy), ditto.select("SELECT * FROM cars WHERE make = 'Kia'"))
    }

    @Test
    fun storeObservers() = withDitto(dir) { ditto ->
        val store = ditto.store
        val seen = LinkedBlockingQueue<List<Any?>>()
        fun ids(r: DittoQueryResult) = r.getItems().map { it.value["_id"] }
        // The observer fires at once with the current (empty) result, and again after a matching
        // change.
        val observer = store.registerObserver("SELECT * FROM c WHERE n > :min", mapOf("min" to 0)) { r -> seen += ids(r) }
        assertEquals(emptyList(), seen.next())
        store.executeBlocking("INSERT INTO c DOCUMENTS ({'_id': 'a', 'n': 1})")
        assertEquals(listOf("a"), seen.next())

        val signalled = LinkedBlockingQueue<Pair<List<Any?>, () -> Unit>>()
        // With the two-argument form, the next callback waits until `next` is called, so the queue
        // keeps the signal with each result.
        val waiting = store.registerObserver("SELECT * FROM c", null) { r, next -> signalled += ids(r) to next }
        val (initial, signalNext) = signalled.next()
        assertEquals(listOf("a"), initial)
        // `b` fails `n > 0`, so the next event of the first observer lists `a` and `c`. The
        // waiting observer gets nothing until signalled, then gets one result with all three.
        store.executeBlocking("INSERT INTO c DOCUMENTS ({'_id': 'b', 'n': 0})")
        store.executeBlocking("INSERT INTO c DOCUMENTS ({'_id': 'c', 'n': 2})")
        assertEquals(listOf("a", "c"), seen.next())
        assertNull(signalled.poll())
        signalNext()
        assertEquals(listOf("a", "b", "c"), signalled.next().first)

        // `unregisterObserver` returns true only on the first removal. Closing the other observer
        // also drops it from `getObservers`.
        assertEquals(setOf(observer, waiting), store.getObservers())
        assertTrue(store.unregisterObserver(waiting))
        assertFalse(store.unregisterObserver(waiting))
        observer.close()
        assertTrue(observer.isClosed)
        assertEquals(emptySet(), store.getObservers())
        store.executeBlocking("INSERT INTO c DOCUMENTS ({'_id': 'd', 'n': 3})")
        // A new observer gets an initial event for the already matching document `d`.
        val last = store.registerObserver("SELECT * FROM c WHERE n = 3") { seen += listOf("last") }
        assertEquals(listOf("last"), seen.next())
        last.close()
        // No stray events were queued by the closed or unregistered observers.
        assertTrue(seen.isEmpty() && signalled.isEmpty())

        // A mutating statement cannot be observed (`QueryNotSupported`).
        assertIs<StoreErrorReason.QueryNotSupported>(storeError { store.registerObserver("DELETE FROM c") {} })
        assertEquals(StoreErrorReason.QueryArgumentsInvalid, storeError { store.registerObserver("SELECT * FROM c WHERE n = :n") {} })
        val other = store.registerObserver("SELECT * FROM c") {}
        // Unregistering an observer through another instance's store throws `FatalError`. The
        // nested instance uses a subdirectory of its own.
        withDitto(File(dir, "other")) { assertFailsWith<DittoError.FatalError> { it.store.unregisterObserver(other) } }
        other.close()
    }

    @Test
    fun syncSubscriptions() = withDitto(dir) { ditto ->
        val sync = ditto.sync
        val a = sync.registerSubscription("SELECT * FROM cars WHERE make = :m", mapOf("m" to "Ford"))
        val b = sync.registerSubscription("SELECT * FROM cars")
        // `subscriptions` holds exactly the open subscriptions, and closing one removes it.
        assertEquals(setOf(a, b), sync.subscriptions)
        a.close()
        assertTrue(a.isClosed())
        assertEquals(setOf(b), sync.subscriptions)
        // Rejected queries (`QueryInvalid`, and `QueryNotSupported` for EVICT) do not add a
        // subscription.
        assertIs<StoreErrorReason.QueryInvalid>(storeError { sync.registerSubscription("SELECT cars") })
        assertIs<StoreErrorReason.QueryNotSupported>(storeError { sync.registerSubscription("EVICT FROM cars") })
        assertEquals(setOf(b), sync.subscriptions)
    }

    @Test
    fun attachmentTokenFromDqlResult() = withDitto(dir) { ditto ->
        val store = ditto.store
        val bytes = "attached".toByteArray()
        val path = File(dir, "a.txt").apply { writeBytes(bytes) }.path
        val attachment = runBlocking { store.newAttachment(path, mapOf("k" to "v")) }
        store.executeBlocking("INSERT INTO docs DOCUMENTS (:d)", mapOf("d" to mapOf("_id" to 1, "file" to attachment)))
        @Suppress("UNCHECKED_CAST")
        val token = ditto.select("SELECT * FROM docs")[0]["file"] as Map<String, Any?>
        // DQL returns the attachment field as a token map of id, length and metadata. For example,
        // "attached" gives a `len` of 8.
        assertEquals(mapOf("id" to attachment.id, "len" to bytes.size, "metadata" to mapOf("k" to "v")), token)
        val events = LinkedBlockingQueue<DittoAttachmentFetchEvent>()
        // `fetchAttachment` accepts that map token, and the `Completed` event carries the original
        // bytes.
        val fetcher = store.fetchAttachment(token) { events += it }
        assertContentEquals(bytes, assertIs<DittoAttachmentFetchEvent.Completed>(events.next()).attachment.data)
        // Keeps the fetcher strongly reachable until the completed event has been checked.
        Reference.reachabilityFence(fetcher)
    }
}
