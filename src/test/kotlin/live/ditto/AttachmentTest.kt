/*
 * Tests attachments against a real store in a temporary directory. It creates them from a path or
 * a stream through the blocking, suspending and collection APIs, stores them in documents, and
 * reads the token back from a second instance on the same directory. It also fetches by token
 * through each handler form and checks the errors for bad input and the set of active fetchers.
 * The helpers turn document writes and asynchronous fetch events into plain values or bounded
 * waits.
 */
package live.ditto

import java.io.File
import java.lang.ref.Reference
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import live.ditto.DittoError.StoreErrorReason
import org.junit.jupiter.api.io.TempDir

@Suppress("DEPRECATION")
class AttachmentTest {
    @TempDir
    lateinit var dir: File

    private val bytes = "hello attachment".toByteArray()
    private val meta = mapOf("type" to "greeting")

    private fun source() = File(dir, "src.txt").apply { writeBytes(bytes) }

    /**
     * Gets a token by storing the attachment in document 1 of collection c and reading the field
     * back; each call overwrites that same document.
     */
    private fun tokenOf(store: DittoStore, attachment: DittoAttachment): DittoAttachmentToken {
        store["c"].upsert(mapOf("_id" to 1, "a" to attachment))
        return store["c"].findById(1).exec()!!.get("a").attachmentToken!!
    }

    /**
     * The first event within five seconds must be Completed. reachabilityFence keeps the fetcher
     * reachable until that event has been taken.
     */
    private fun completed(fetch: ((DittoAttachmentFetchEvent) -> Unit) -> Any): DittoAttachment {
        val events = LinkedBlockingQueue<DittoAttachmentFetchEvent>()
        val fetcher = fetch { events.put(it) }
        return assertIs<DittoAttachmentFetchEvent.Completed>(events.poll(5, SECONDS)).attachment.also { Reference.reachabilityFence(fetcher) }
    }

    /**
     * Polls every 10 ms and fails after five seconds (5_000_000_000 ns).
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition()) {
            assertTrue(System.nanoTime() < end, "timed out")
            Thread.sleep(10)
        }
    }

    @Test
    fun createAndStoreInDocuments() {
        val path = source().path
        val token = withDitto(dir) { ditto ->
            val store = ditto.store
            val created = listOf(
                runBlocking { store.newAttachment(path, meta) },
                store.newAttachmentBlocking(path, meta),
                runBlocking { store.newAttachment(bytes.inputStream(), meta) },
                store.newAttachmentBlocking(bytes.inputStream(), meta),
                store["c"].newAttachment(path, meta)!!,
                store["c"].newAttachment(bytes.inputStream(), meta)!!,
            )
            // Creating from a path leaves the source file in place.
            assertTrue(File(path).isFile)
            // All six creation routes must yield equal attachments holding the same bytes.
            created.forEach { assertEquals(created[0], it); assertContentEquals(bytes, it.data) }
            store["c"].upsert(mapOf("_id" to "d", "a" to created[0]))
            // An attachment set through update must give the same token id as one stored by
            // upsert.
            store["c"].findById("d").update { it["b"].set(created[4]) }
            val doc = store["c"].findById("d").exec()!!
            assertEquals(doc.get("a").attachmentToken!!.id, doc.get("b").attachmentToken!!.id)
            doc.get("a").attachmentToken!!
        }
        // The token is still read after withDitto has returned.
        assertEquals(meta, token.metadata)
        assertEquals(bytes.size.toULong(), token.len)
        // A second instance on the same directory finds the stored document and can fetch its
        // bytes.
        withDitto(dir) { ditto ->
            val again = ditto.store["c"].findById("d").exec()!!.get("a").attachmentToken!!
            assertContentEquals(bytes, completed { ditto.store.fetchAttachment(again, it) }.data)
        }
    }

    @Test
    fun createFromMissingPath() = withDitto(dir) { ditto ->
        val missing = File(dir, "nope").path
        // A missing path throws from the store API but gives null from the collection API.
        val error = assertFailsWith<DittoError.StoreError> { ditto.store.newAttachmentBlocking(missing) }
        assertIs<StoreErrorReason.FailedToCreateAttachment>(error.reason)
        assertNull(ditto.store["c"].newAttachment(missing))
    }

    @Test
    fun fetchByToken() = withDitto(dir) { ditto ->
        val store = ditto.store
        val attachment = store.newAttachmentBlocking(source().path, meta)
        val token = tokenOf(store, attachment)
        val results = listOf(
            completed { f -> store.fetchAttachment(token) { f(it); error("a failing handler") } },
            completed { store.fetchAttachment(token, it) },
            completed { f ->
                store.fetchAttachment(token, object : DittoAttachmentFetchEventHandler {
                    override fun onFetchEvent(event: DittoAttachmentFetchEvent) = f(event)
                })
            },
            completed { store["c"].fetchAttachment(token, it) },
        )
        results.forEach { assertEquals(attachment, it); assertContentEquals(bytes, it.data) }
        // Completed fetchers must leave the fetcher set on their own.
        waitUntil { store.getAttachmentFetchers().isEmpty() }
    }

    @Test
    fun fetchErrors() = withDitto(dir) { ditto ->
        val unknown = mapOf("id" to Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32)), "len" to 1, "metadata" to meta)
        val notFound = assertFailsWith<DittoError.StoreError> { ditto.store.fetchAttachment(unknown) {} }
        assertIs<StoreErrorReason.AttachmentNotFound>(notFound.reason)
        // Without len the request fails validation, with the error naming the missing key; neither
        // failure leaves a fetcher behind.
        val invalid = assertFailsWith<DittoError.ValidationError> { ditto.store.fetchAttachment(unknown - "len") {} }
        assertEquals(DittoError.ValidationErrorReason.MissingKey("len"), invalid.reason)
        assertEquals(emptySet(), ditto.store.getAttachmentFetchers())
    }

    @Test
    fun fetchersLeaveTheSetWhenDoneOrClosed() = withDitto(dir) { ditto ->
        val store = ditto.store
        val token = tokenOf(store, store.newAttachmentBlocking(source().path))
        // The handlers block on this latch, so both fetches stay active while the set is checked.
        val gate = CountDownLatch(1)
        val a = store.fetchAttachment(token) { gate.await(5, SECONDS) }
        val b = store.fetchAttachment(token) { gate.await(5, SECONDS) }
        assertEquals(setOf(a, b), store.getAttachmentFetchers())
        a.close()
        // A second close must not throw or change the set.
        a.close()
        assertEquals(setOf(b), store.getAttachmentFetchers())
        // Releasing the latch lets b finish and leave the set.
        gate.countDown()
        waitUntil { store.getAttachmentFetchers().isEmpty() }
    }

    @Test
    fun dataAccess(): Unit = withDitto(dir) { ditto ->
        val attachment = ditto.store.newAttachmentBlocking(bytes.inputStream(), meta)
        assertEquals(bytes.size.toULong(), attachment.len)
        assertEquals(meta, attachment.metadata)
        assertContentEquals(bytes, attachment.data)
        assertContentEquals(bytes, attachment.inputStream.use { it.readBytes() })
        val target = File(dir, "copy.txt")
        attachment.copyToPath(target.path)
        assertContentEquals(bytes, target.readBytes())
        // A copy onto an existing file fails rather than overwriting it.
        val exists = assertFailsWith<DittoError.StoreError> { attachment.copyToPath(target.path) }
        assertIs<StoreErrorReason.AttachmentCopyTargetAlreadyExists>(exists.reason)
    }
}
