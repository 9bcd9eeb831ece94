/*
 * Runs query-builder operations against a small seeded collection: filters with named arguments,
 * chained sort keys, offset and limit, updates, removal, eviction, legacy subscriptions, and the
 * hash and mnemonic of a set of live queries. Each test opens a fresh instance in the temp
 * directory through withDitto and checks results by their ids in order. Inside a write transaction
 * the transaction sees its own uncommitted changes, while the collection handle outside it does
 * not until the block returns.
 */
package live.ditto

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import live.ditto.DittoSortDirection.Ascending
import live.ditto.DittoSortDirection.Descending
import org.junit.jupiter.api.io.TempDir

class QueryTest {
    @TempDir
    lateinit var dir: File

    private fun ids(docs: List<DittoDocument>) = docs.map { it.id.value }

    /**
     * Seeds a (n=2, s=x), b (n=1, s=y), c (n=2, s=z) and d (n=10.5 with a counter). Because a and
     * c tie on n, sorts need a second key to order them.
     */
    private fun DittoCollection.seed() {
        upsert(mapOf("_id" to "a", "n" to 2, "s" to "x", "t" to listOf(1, 2), "o" to mapOf("k" to 5, "my-key" to "v")))
        upsert(mapOf("_id" to "b", "n" to 1, "s" to "y", "t" to listOf(3), "o" to mapOf("k" to 1)))
        upsert(mapOf("_id" to "c", "n" to 2, "s" to "z", "b" to true))
        upsert(mapOf("_id" to "d", "n" to 10.5, "s" to "yy", "cnt" to DittoCounter(4.0)))
    }

    @Test
    fun findSortLimitOffset() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.seed()
        // Unsorted results come back in id order: a, b, c, d.
        assertEquals(listOf("a", "b", "c", "d"), ids(c.findAll().exec()))
        assertEquals(listOf("a", "c"), ids(c.find("n == :n", mapOf("n" to 2)).exec()))
        // The first sort key wins and the second only breaks ties. Descending n gives d (10.5),
        // then c before a because "z" > "x", then b (1).
        assertEquals(listOf("d", "c", "a", "b"), ids(c.findAll().sort("n", Descending).sort("s", Descending).exec()))
        assertEquals(listOf("b", "a", "c", "d"), ids(c.findAll().sort("n", Ascending).sort("s", Ascending).exec()))
        // Offset and limit apply after sorting: from b, a, c, d, skipping one and taking two gives
        // a, c.
        assertEquals(listOf("a", "c"), ids(c.findAll().sort("n", Ascending).sort("s", Ascending).offset(1).limit(2).exec()))
        assertEquals(listOf("c", "d"), ids(c.findAll().offset(2).exec()))
        assertEquals(listOf("a"), ids(c.findAll().limit(1).exec()))
        ditto.store.write { txn ->
            txn["c"].upsert(mapOf("_id" to "e", "n" to 0))
            txn["c"].findById(DittoDocumentId("a")).remove()
            // Inside the transaction, the new e (n=0) and the removal of a are both visible. So n
            // < 2 matches e and b, ordered by ascending n.
            assertEquals(listOf("e", "b"), ids(txn.scoped("c").find("n < :m", mapOf("m" to 2)).sort("n", Ascending).exec()))
            assertEquals(listOf("b", "c", "d", "e"), ids(txn["c"].findAll().exec()))
            // The collection handle outside the transaction still sees the four seeded documents.
            assertEquals(4, c.findAll().exec().size)
        }
        assertEquals(listOf("b", "c", "d", "e"), ids(c.findAll().exec()))
    }

    @Test
    fun queryErrors() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.seed()
        // A syntax error in the query surfaces as a StoreError with a BackendError reason.
        assertIs<DittoError.StoreErrorReason.BackendError>(assertFailsWith<DittoError.StoreError> { c.find("n ==").exec() }.reason)
        val missing = assertFailsWith<DittoError.StoreError> { ditto.store["empty"].find("n == :n", mapOf("m" to 1)).exec() }
        // Supplying m but not n fails with a message that names the missing :n placeholder.
        assertTrue((missing.reason as DittoError.StoreErrorReason.BackendError).message.contains(":n"))
        assertFailsWith<DittoError.StoreError> { c.find("n == :n").remove() }
        // The upsert from another thread is bounded by a five-second wait, so a failed remove that
        // kept other writers waiting would fail the test here. That document e is why the final
        // count is five.
        CompletableFuture.runAsync { c.upsert(mapOf("_id" to "e")) }.get(5, TimeUnit.SECONDS)
        assertFailsWith<DittoError.StoreError> { c.find("n ==").observeLocal { _, _ -> } }
        assertFailsWith<DittoError.StoreError> { c.find("n == :x").subscribe() }
        // "a b" is not accepted as a sort path, so exec fails.
        assertFailsWith<DittoError.StoreError> { c.findAll().sort("a b", Ascending).exec() }
        assertEquals(5, c.findAll().exec().size)
    }

    @Test
    fun updateRemoveEvictByQuery() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.seed()
        // update hands over all matches at once and returns each document's changes keyed by id: a
        // gets two (n and gone) and c gets one Set.
        val results = c.find("n == 2").update { docs ->
            docs.forEach { it["n"].set(3) }
            docs[0]["gone"].set(true)
        }
        assertEquals(mapOf(DittoDocumentId("a") to 2, DittoDocumentId("c") to 1), results.mapValues { it.value.size })
        assertIs<DittoUpdateResult.Set>(results.getValue(DittoDocumentId("c")).single())
        assertEquals(listOf("a", "c"), ids(c.find("n == 3").exec()))
        assertEquals(true, c.findById("a").exec()!!.get("gone").boolean)
        assertEquals(listOf(DittoDocumentId("b")), c.find("n < :n", mapOf("n" to 3)).remove())
        // Evict honours sort and limit. Descending n, then descending _id, puts d (10.5) first,
        // then c before a since "c" > "a"; limit 2 evicts those two.
        assertEquals(listOf(DittoDocumentId("d"), DittoDocumentId("c")), c.findAll().sort("n", Descending).sort("_id", Descending).limit(2).evict())
        assertEquals(listOf("a"), ids(c.findAll().exec()))
        // Removing with no matches returns an empty list instead of failing.
        assertEquals(emptyList(), c.find("n == 99").remove())
    }

    @Test
    fun legacySubscriptions() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        val subs = listOf(
            c.find("n == :n", mapOf("n" to 1)).sort("n", Descending).limit(3).subscribe(),
            c.findById("a").subscribe(),
            ditto.store.collections().subscribe(),
        )
        // A subscription reports only the bare filter string. findById becomes _id == "a",
        // collections() subscribes with "true", and sort and limit do not appear.
        assertEquals(listOf("n == :n", "_id == \"a\"", "true"), subs.map { it.query })
        // Closing each subscription twice must not throw.
        subs.forEach { it.close(); it.close() }
    }

    @Test
    fun queriesHashAndMnemonic() {
        // Registers two live queries, reads the hash and the mnemonic, then closes both so no
        // observer outlives the call.
        fun hashes(ditto: Ditto): Pair<java.math.BigInteger, String> {
            val queries = arrayOf(ditto.store["c"].find("n == 2").observeLocal { _, _ -> }, ditto.store["d"].findAll().observeLocal { _, _ -> })
            return (ditto.store.queriesHash(queries) to ditto.store.queriesHashMnemonic(queries)).also { queries.forEach { it.close() } }
        }
        val first = withDitto(File(dir, "1")) { ditto ->
            ditto.store["c"].seed()
            val before = hashes(ditto)
            assertEquals(before, hashes(ditto))
            // n=1 matches neither query, so the pair is unchanged. With n=2 the document joins "n
            // == 2" and the hash changes. Removing it restores the original pair.
            ditto.store["c"].upsert(mapOf("_id" to "x", "n" to 1))
            assertEquals(before, hashes(ditto))
            ditto.store["c"].upsert(mapOf("_id" to "x", "n" to 2))
            assertNotEquals(before.first, hashes(ditto).first)
            ditto.store["c"].findById("x").remove()
            assertEquals(before, hashes(ditto))
            val bad = ditto.store["c"].find("n == :n", mapOf("n" to 1)).observeLocal { _, _ -> }
            // A live query that uses a named argument cannot be hashed and fails with StoreError.
            assertFailsWith<DittoError.StoreError> { ditto.store.queriesHash(arrayOf(bad)) }
            bad.close()
            before
        }
        // A separate instance in another directory, seeded with the same data, yields an equal
        // hash and mnemonic.
        assertEquals(first, withDitto(File(dir, "2")) { ditto -> ditto.store["c"].seed(); hashes(ditto) })
    }
}
