/*
 * Covers the store's document layer end to end: collection handles and their registry, upsert
 * strategies, and lookup by string, number and map ids. It also covers typed reads of each stored
 * kind, mutation through update blocks, removal and eviction, write transactions, concurrent
 * writers, custom serializers, persistence across reopen and error reporting. Most tests run on a
 * fresh instance via withDitto, and reads go through findById(...).exec(), which returns null for
 * an absent document. Update blocks and transactions report their effects as lists of result
 * objects, compared here by class simple name.
 */
package live.ditto

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import live.ditto.DittoError.StoreErrorReason
import live.ditto.java.DefaultJavaDittoDependencies
import live.ditto.serialization.AnySerializer
import org.junit.jupiter.api.io.TempDir

class StoreTest {
    @TempDir
    lateinit var dir: File

    /**
     * Reduces result objects to class simple names such as Set or Removed, so their order can be
     * compared as plain strings.
     */
    private fun kinds(results: List<Any>) = results.map { it::class.simpleName }

    @Serializable
    data class Plate(val code: String)

    @Test
    fun collectionHandleAndNames() = withDitto(dir) { ditto ->
        assertEquals("cars", ditto.store.collection("cars").name)
        assertEquals("dogs", ditto.store["dogs"].name)
        /**
         * Indexing the store alone registers the collection, which then appears in __collections
         * keyed by its name.
         */
        ditto.store["cars"]
        assertEquals("cars", ditto.store["__collections"].findById("cars").exec()!!.get("name").string)
        /**
         * Only cars and dogs are listed, sorted, even though __collections was indexed too.
         */
        assertEquals(listOf("cars", "dogs"), ditto.store.collectionNames())
    }

    @Test
    fun upsertWithEachStrategy() = withDitto(dir) { ditto ->
        val cars = ditto.store["cars"]
        assertEquals("a", cars.upsert(mapOf("_id" to "a", "make" to "Ford", "year" to 1990)).value)
        // Without an _id, an id is generated and returned.
        val generated = cars.upsert(mapOf("make" to "Fiat"))
        assertEquals("Fiat", cars.findById(generated).exec()!!.get("make").string)
        // A plain upsert merges: adding model keeps make and year.
        cars.upsert(mapOf("_id" to "a", "model" to "T"))
        // InsertIfAbsent and InsertDefaultIfAbsent leave the existing a untouched, so make stays
        // Ford. For the absent b, InsertDefaultIfAbsent still inserts.
        cars.upsert(mapOf("_id" to "a", "make" to "VW"), DittoWriteStrategy.InsertIfAbsent)
        cars.upsert(mapOf("_id" to "a", "make" to "VW"), DittoWriteStrategy.InsertDefaultIfAbsent)
        assertEquals("b", cars.upsert(mapOf("_id" to "b", "make" to "VW"), DittoWriteStrategy.InsertDefaultIfAbsent).value)
        cars.upsert(mapOf("_id" to "a", "year" to 1991), DittoWriteStrategy.UpdateDifferentValues)
        // The merged result keeps make Ford and model T from earlier writes, and year 1991 from
        // the UpdateDifferentValues write.
        assertEquals(mapOf("_id" to "a", "make" to "Ford", "model" to "T", "year" to 1991), cars.findById("a").exec()!!.value)
        assertEquals("VW", cars.findById("b").exec()!!.get("make").string)
    }

    @Test
    fun findByStringNumberAndMapIds() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.upsert(mapOf("_id" to "s", "v" to 1))
        c.upsert(mapOf("_id" to 42L, "v" to 2))
        // Map ids match regardless of key order: stored as b, a and found as a, b.
        c.upsert(mapOf("_id" to mapOf("b" to 2, "a" to "x"), "v" to 3))
        assertEquals(1, c.findById("s").exec()!!.get("v").int)
        // An id stored as the Long 42 is found with the Int 42.
        assertEquals(2, c.findById(42).exec()!!.get("v").int)
        assertEquals(3, c.findById(mapOf("a" to "x", "b" to 2)).exec()!!.get("v").int)
        assertNull(c.findById("missing").exec())
    }

    @Test
    fun readDocumentAndIds() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        // The attachment token is a map tagged with DittoCBOR.typeString and carrying _id, _len
        // and _meta. Its _len of 2 is what attachmentToken.len reads back.
        val token = mapOf(DittoCBOR.typeString to 2, "_id" to byteArrayOf(1, 2), "_len" to 2, "_meta" to mapOf("k" to "v"))
        c.upsert(
            mapOf(
                "_id" to mapOf("b" to 2, "a" to "x"), "s" to "str", "t" to true, "i" to 7, "f" to 1.5f, "d" to 2.25,
                "big" to 3_000_000_000L, "l" to listOf(1, mapOf("k-1" to "v")), "m" to mapOf("n" to null), "nil" to null,
                "cnt" to DittoCounter(3.0), "reg" to DittoRegister("r"), "att" to token,
            ),
        )
        val doc = c.findById(mapOf("a" to "x", "b" to 2)).exec()!!
        assertEquals(mapOf("a" to "x", "b" to 2), doc.id.value)
        assertEquals(2, doc.id["b"].value)
        // A map id prints as compact JSON with keys a then b, while a string id prints bare,
        // without quotes.
        assertEquals("""{"a":"x","b":2}""", doc.id.toString())
        assertEquals("abc", DittoDocumentId("abc").toString())
        assertEquals("str", doc.get("s").string)
        assertEquals(true, doc.get("t").boolean)
        assertEquals(7, doc.get("i").int)
        assertEquals(7.0, doc.get("i").double)
        assertEquals(1.5f, doc.get("f").float)
        assertEquals(2.25, doc.get("d").double)
        // Typed getters return null on a mismatch instead of converting: 2.25 has no int,
        // 3_000_000_000 is beyond Int range, and a string is not an int. An int does widen to
        // double, though.
        assertNull(doc.get("d").int)
        assertNull(doc.get("big").int)
        assertNull(doc.get("s").int)
        // The *Value getters fall back to defaults: an empty string for a non-string and 0 for a
        // missing key.
        assertEquals("", doc.get("i").stringValue)
        assertEquals(0, doc.get("missing").intValue)
        assertEquals(1, doc.get("l")[0].int)
        assertEquals("v", doc.get("l")[1]["k-1"].string)
        assertEquals(listOf(1, mapOf("k-1" to "v")), doc.get("l").list)
        assertEquals(mapOf("n" to null), doc.get("m").map)
        assertNull(doc.get("nil").value)
        // A stored null keeps its key in the document map.
        assertTrue(doc.value.containsKey("nil"))
        assertEquals(3.0, doc.get("cnt").counter?.value)
        assertEquals(3, doc.get("cnt").int)
        // A counter reads as counter and as int 3, but its plain value is null. A register's
        // string reads through, yet int on it is null.
        assertNull(doc.get("cnt").value)
        assertEquals("r", doc.get("reg").register?.value)
        assertEquals("r", doc.get("reg").string)
        assertNull(doc.get("reg").int)
        assertNull(doc.get("s").counter)
        assertEquals(2uL, doc.get("att").attachmentToken?.len)
        assertNull(doc.get("s").attachmentToken)
    }

    @Test
    fun updateThroughMutableDocuments() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.upsert(mapOf("_id" to 1, "name" to "a", "gone" to 1, "list" to listOf(1, 2, 3), "cnt" to DittoCounter(), "reg" to DittoRegister("x"), "owner" to null))
        val results = c.findById(1).update { doc ->
            assertTrue(doc.value.containsKey("owner") && doc.value["owner"] == null)
            doc["name"].set("b")
            assertEquals("b", doc["name"].getString())
            // Each mutation adds one result in call order: name Set, gone Removed, deep path Set,
            // list[1] Set, list[0] Removed, counter Incremented, register Set.
            doc["gone"].remove()
            // Setting a deep path creates the missing intermediate maps, including the hyphenated
            // key.
            doc["deep"]["in-ner"]["x"].set(5)
            // list[1] is set before list[0] is removed, so [1,2,3] becomes [1,20,3] and then
            // [20,3].
            doc["list"][1].set(20)
            doc["list"][0].remove()
            doc["cnt"].getCounter()!!.increment(2.5)
            doc["reg"].getRegister()!!.value = "y"
        }
        assertEquals(listOf("Set", "Removed", "Set", "Set", "Removed", "Incremented", "Set"), kinds(results))
        val doc = c.findById(1).exec()!!
        assertEquals("b", doc.get("name").string)
        assertFalse(doc.value.containsKey("gone"))
        assertEquals(5, doc.get("deep")["in-ner"]["x"].int)
        assertEquals(listOf(20, 3), doc.get("list").list)
        assertEquals(2.5, doc.get("cnt").counter!!.value)
        assertEquals("y", doc.get("reg").register!!.value)
        // An exception thrown in the block propagates and discards the block's changes, so name
        // stays b. A write from another thread still completes within five seconds afterwards.
        assertFailsWith<IllegalStateException> { c.findById(1).update { it["name"].set("c"); error("check failed") } }
        CompletableFuture.runAsync { c.upsert(mapOf("_id" to 2)) }.get(5, TimeUnit.SECONDS)
        assertEquals("b", c.findById(1).exec()!!.get("name").string)
    }

    @Test
    fun removeAndEvictById() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.upsert(mapOf("_id" to "r"))
        c.upsert(mapOf("_id" to "e"))
        // remove and evict return true only when the document existed, so a second call on the
        // same id returns false.
        assertTrue(c.findById("r").remove())
        assertFalse(c.findById("r").remove())
        assertTrue(c.findById("e").evict())
        assertFalse(c.findById("e").evict())
        assertNull(c.findById("r").exec())
        assertNull(c.findById("e").exec())
    }

    @Test
    fun writeTransactions() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        c.upsert(mapOf("_id" to "old", "n" to 1))
        val results = ditto.store.write { txn ->
            val id = txn.scoped("c").upsert(mapOf("_id" to "new", "n" to 2))
            assertEquals(2, txn["c"].findById(id).exec()!!.get("n").int)
            assertNull(c.findById("new").exec())
            // An upsert on the outer collection during the transaction succeeds, is absent from
            // the results list, and is present afterwards.
            c.upsert(mapOf("_id" to "nested"))
            txn["c"].findById(DittoDocumentId("old")).update { it["n"].set(10) }
            // Removing the document inserted earlier in this transaction leaves it absent after
            // commit, though the results still list its Inserted step.
            assertTrue(txn["c"].findById(id).remove())
            txn["d"].upsert(mapOf("_id" to 1))
        }
        assertEquals(listOf("Inserted", "Updated", "Removed", "Inserted"), kinds(results))
        assertEquals(10, c.findById("old").exec()!!.get("n").int)
        assertNull(c.findById("new").exec())
        assertTrue(c.findById("nested").exec() != null && ditto.store["d"].findById(1).exec() != null)
        // The interface form of the handler works the same way and reports Evicted.
        val evicted = ditto.store.write(DittoWriteTransactionHandler { it["c"].findById(DittoDocumentId("old")).evict() })
        assertEquals(listOf("Evicted"), kinds(evicted))
        // An exception in the block rolls back its writes, so x is absent afterwards.
        assertFailsWith<IllegalStateException> { ditto.store.write { it["c"].upsert(mapOf("_id" to "x")); error("boom") } }
        assertNull(c.findById("x").exec())
        // Updating a missing document inside a transaction fails with DocumentNotFound. By
        // contrast, a non-transactional update of a missing id returns an empty list, as
        // errorPaths shows.
        val missing = assertFailsWith<DittoError.StoreError> { ditto.store.write { it["c"].findById(DittoDocumentId("x")).update {} } }
        assertEquals(StoreErrorReason.DocumentNotFound, missing.reason)
        // Writers on other threads must still complete after the failed transactions.
        CompletableFuture.runAsync { c.upsert(mapOf("_id" to "x")) }.get(5, TimeUnit.SECONDS)
        assertTrue(c.findById("x").exec() != null)
    }

    @Test
    fun concurrentWritersTakeTurns() = withDitto(dir) { ditto ->
        val c = ditto.store["fleet"]
        c.upsert(mapOf("_id" to "c7", "hits" to DittoCounter()))
        // Four threads each apply 50 single-step increments; with no lost updates, the counter
        // reaches 4 × 50 = 200.
        List(4) { thread { repeat(50) { c.findById("c7").update { it["hits"].getCounter()!!.increment(1.0) } } } }.forEach { it.join() }
        assertEquals(200.0, c.findById("c7").exec()!!.get("hits").counter!!.value)
    }

    @Test
    fun customValueSerializers() = withDitto(dir) { ditto ->
        val c = ditto.store["c"]
        // A class the serializer does not know fails with SerializationException until registered
        // with AnySerializer. After that it is stored as a plain map of its fields.
        assertFailsWith<SerializationException> { c.upsert(mapOf("_id" to "p", "plate" to Plate("AB-12"))) }
        AnySerializer.registerSerializer(Plate::class, Plate.serializer())
        c.upsert(mapOf("_id" to "p", "plate" to Plate("AB-12")))
        assertEquals(mapOf("code" to "AB-12"), c.findById("p").exec()!!.get("plate").value)
    }

    @Test
    fun persistsAcrossReopen() {
        // Mixed-type lists, byte arrays and floats written by one instance read back from a new
        // instance on the same directory.
        withDitto(dir) { it.store["c"].upsert(mapOf("_id" to "p", "v" to listOf(1.5, "x"), "b" to byteArrayOf(1, 2), "f" to 0.5f)) }
        withDitto(dir) { ditto ->
            val doc = ditto.store["c"].findById("p").exec()!!
            assertEquals(listOf(1.5, "x"), doc.get("v").list)
            assertContentEquals(byteArrayOf(1, 2), doc.get("b").value as ByteArray)
            // The float stays a Float in the raw document map.
            assertEquals(0.5f, doc.value["f"])
        }
    }

    @Test
    fun errorPaths() {
        // Opened directly instead of through withDitto, so the test can close it itself and then
        // check use after close.
        val ditto = Ditto(DefaultJavaDittoDependencies(dir))
        val c = ditto.store["c"]
        // A non-integral number is rejected as an id on both lookup and upsert, with a
        // BackendError reason. A non-map document and non-string keys fail to encode.
        assertIs<StoreErrorReason.BackendError>(assertFailsWith<DittoError.StoreError> { c.findById(1.5) }.reason)
        assertIs<StoreErrorReason.BackendError>(assertFailsWith<DittoError.StoreError> { c.upsert(mapOf("_id" to 1.5)) }.reason)
        assertIs<StoreErrorReason.FailedToEncodeValue>(assertFailsWith<DittoError.StoreError> { c.upsert("x") }.reason)
        assertIs<StoreErrorReason.FailedToEncodeValue>(assertFailsWith<DittoError.StoreError> { c.upsert(mapOf(1 to 2)) }.reason)
        // Updating an absent document by id returns an empty list and never runs the block.
        assertEquals(emptyList(), c.findById("none").update { error("not called") })
        ditto.close()
        // After close, both an existing collection handle and a new store lookup fail with
        // FatalError.
        assertFailsWith<DittoError.FatalError> { c.upsert(mapOf("a" to 1)) }
        assertFailsWith<DittoError.FatalError> { ditto.store["c"] }
    }
}
