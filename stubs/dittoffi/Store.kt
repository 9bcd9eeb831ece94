// Stand-in for the native core's document store: collections, write transactions, persistence and commit listeners.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CDocument
import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.ptr
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

/** A document: a map with `_id`. */
internal typealias Document = Map<String, Any?>

/** The documents of a collection by key ([idKey]), in insertion order. */
internal typealias Documents = Map<String, Document>

/** The collection that holds one document (`_id` and `name`) per collection. */
internal const val COLLECTIONS = "__collections"

/** The key of a document in its collection: the canonical CBOR of its id. */
internal fun idKey(idBytes: ByteArray) = String(idBytes, Charsets.ISO_8859_1)

/** The canonical CBOR of the id whose key is [key]. */
internal fun idBytes(key: String) = key.toByteArray(Charsets.ISO_8859_1)

/** The key of [doc]. */
internal fun keyOf(doc: Document) = idKey(encodeCbor(doc["_id"]))

/** A copy of [value] whose maps and lists are new and mutable. */
internal fun deepCopy(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k as String to deepCopy(v) }
    is List<*> -> value.mapTo(ArrayList()) { deepCopy(it) }
    else -> value
}

/** A new document snapshot holding its own copy of [doc]. */
@Suppress("UNCHECKED_CAST")
internal fun newDocument(doc: Document): CPointer<CDocument> = CDocument(deepCopy(doc) as MutableMap<String, Any?>).ptr

internal val CPointer<CDitto>.store: Store
    get() = instance.part { Store(instance.dir) }

/**
 * The committed collections of one instance, loaded from and saved to `store.cbor` in its directory. The committed
 * state is replaced at each commit, never changed, so it can be read without a lock. One write transaction is open at
 * a time: it holds the writer lock, which is re-entrant for the thread that opened it, until it commits or rolls back.
 */
internal class Store(dir: File) {
    private val file = File(dir, "store.cbor")
    private val listeners = CopyOnWriteArrayList<(Set<String>) -> Unit>()
    private val writer = ReentrantLock()

    @Suppress("UNCHECKED_CAST")
    @Volatile
    var committed: Map<String, Documents> = if (!file.exists()) emptyMap() else
        (decodeCbor(file.readBytes()) as Map<String, List<Document>>).mapValues { (_, docs) -> docs.associateBy(::keyOf) }
        private set

    private fun Documents?.with(writes: Map<String, Document?>?): Documents =
        LinkedHashMap(orEmpty()).apply { writes?.forEach { (key, doc) -> if (doc == null) remove(key) else put(key, doc) } }

    /** The documents of [collection] as [txn] sees them (its staged writes over the committed ones), or as committed. */
    fun documents(collection: String, txn: CWriteTransaction? = null): Documents =
        txn?.staged?.get(collection)?.let { committed[collection].with(it) } ?: committed[collection].orEmpty()

    /** The document with [key] in [collection] as [txn] (or, when null, the committed state) sees it. */
    fun get(collection: String, key: String, txn: CWriteTransaction?): Document? {
        val staged = txn?.staged?.get(collection)
        return if (staged != null && key in staged) staged[key] else committed[collection]?.get(key)
    }

    /** Stages [doc] in [txn] under [key]; a null [doc] removes (or evicts) the document. */
    fun stage(txn: CWriteTransaction, collection: String, key: String, doc: Document?) {
        txn.staged.getOrPut(collection) { LinkedHashMap() }[key] = doc
    }

    /** Makes [collection] exist when [txn] commits. */
    fun ensure(txn: CWriteTransaction, collection: String) {
        txn.staged.getOrPut(collection) { LinkedHashMap() }
    }

    /** Opens a write transaction once no other thread has one open. */
    fun begin(): CWriteTransaction {
        writer.lock()
        return CWriteTransaction()
    }

    /**
     * Applies [txn]'s writes, saves them, gives the writer lock back and then tells the listeners; false when [txn]
     * has already ended.
     */
    fun commit(txn: CWriteTransaction): Boolean {
        val touched = synchronized(this) {
            if (txn.done) return false
            txn.done = true
            try {
                txn.staged.keys.filter { it !in committed && it != COLLECTIONS }
                    .forEach { stage(txn, COLLECTIONS, keyOf(mapOf("_id" to it)), mapOf("_id" to it, "name" to it)) }
                val data = committed + txn.staged.mapValues { (name, writes) -> committed[name].with(writes) }
                val tmp = File(file.path + ".tmp")
                tmp.writeBytes(encodeCbor(data.mapValues { it.value.values.toList() }))
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                committed = data
                txn.staged.keys.toSet()
            } finally {
                writer.unlock()
            }
        }
        if (touched.isNotEmpty()) listeners.forEach { it(touched) }
        return true
    }

    /** Ends [txn] without applying its writes and gives the writer lock back, unless it has already ended. */
    fun rollback(txn: CWriteTransaction) = synchronized(this) {
        if (!txn.done) {
            txn.done = true
            txn.staged.clear()
            writer.unlock()
        }
    }

    /** Runs [block] in a new write transaction, then commits it; rolls it back when [block] throws. */
    fun <R> autoCommit(block: (CWriteTransaction) -> R): R = begin().let { txn ->
        try {
            block(txn).also { commit(txn) }
        } finally {
            rollback(txn)
        }
    }

    /**
     * Calls [listener] after each commit, on the committing thread, outside the store's lock, with the names of the
     * collections the commit touched; the returned function removes it.
     */
    fun onCommit(listener: (Set<String>) -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }
}
