// Stand-in for the native core's collections, transactions, by-id operations, documents and document ids.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CDocument
import dittoffi.jvm.CReadTransaction
import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.allocArrayOf
import kotlinx.cinterop.cValue
import kotlinx.cinterop.nativeHeap
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import kotlinx.cinterop.readValue
import kotlin.random.Random

/** The legacy status for a document (or path) that is not there. */
private const val NOT_FOUND = -30798

/** The legacy status for input the store refuses. */
private const val INVALID = -1

fun ditto_collection(ditto: CPointer<CDitto>, name: String): Int {
    val store = ditto.store
    if (name !in store.committed) store.autoCommit { store.ensure(it, name) }
    return 0
}

fun ditto_get_collection_names(ditto: CPointer<CDitto>): CValue<CollectionNamesResult> = cValue {
    val list = ditto.store.committed.keys.filter { it != COLLECTIONS }
        .map { CPointerVarOf<CPointer<ByteVar>>().apply { value = cString(it) } }
    names = Vector(nativeHeap.allocArrayOf(list), list.size, list.size)
}

fun ditto_write_transaction(ditto: CPointer<CDitto>, log_hint: String?): CValue<WriteTxnResult> =
    cValue { txn = ditto.store.begin().ptr }

fun ditto_write_transaction_commit(ditto: CPointer<CDitto>, txn: CPointer<CWriteTransaction>): Int =
    if (ditto.store.commit(txn.pointed)) 0 else legacyFailure(INVALID, "The transaction has already ended.")

fun ditto_write_transaction_rollback(ditto: CPointer<CDitto>, txn: CPointer<CWriteTransaction>) {
    ditto.store.rollback(txn.pointed)
}

fun ditto_read_transaction(ditto: CPointer<CDitto>): CValue<ReadTxnResult> =
    cValue { txn = CReadTransaction(ditto.store.committed).ptr }

/** Read transactions are garbage collected; freeing one is a no-op. */
fun ditto_read_transaction_free(txn: CPointer<CReadTransaction>) {}

private fun documentResult(doc: Document?) = cValue<DocumentResult> {
    if (doc == null) status_code = legacyFailure(NOT_FOUND, "The document was not found.") else document = newDocument(doc)
}

fun ditto_collection_get(
    dittoHandle: CPointer<CDitto>,
    collection_name_ptr: String,
    doc_id_ptr: CValue<DynamicArray<UByteVar>>,
    read_txn_ptr: CPointer<CReadTransaction>,
): CValue<DocumentResult> = documentResult(read_txn_ptr.pointed.data[collection_name_ptr]?.get(idKey(doc_id_ptr.toByteArray())))

fun ditto_collection_get_with_write_transaction(
    dittoHandle: CPointer<CDitto>,
    collection_name_ptr: String,
    doc_id_ptr: CValue<DynamicArray<UByteVar>>,
    write_txn_ptr: CPointer<CWriteTransaction>,
): CValue<DocumentResult> =
    documentResult(dittoHandle.store.get(collection_name_ptr, idKey(doc_id_ptr.toByteArray()), write_txn_ptr.pointed))

/** Removes the document from the collection in [txn]; eviction and removal are both a delete here. */
private fun delete(ditto: CPointer<CDitto>, collection: String, txn: CPointer<CWriteTransaction>, id: CValue<DynamicArray<UByteVar>>) =
    cValue<BoolResult> {
        val key = idKey(id.toByteArray())
        bool_value = ditto.store.get(collection, key, txn.pointed) != null
        if (bool_value) ditto.store.stage(txn.pointed, collection, key, null)
    }

/**
 * In the Ditto SDK, evicting drops only this peer's local copy, while removing deletes the
 * document for every peer that syncs it; this stub stages the same local deletion for both.
 */
fun ditto_collection_evict(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    id: CValue<DynamicArray<UByteVar>>,
): CValue<BoolResult> = delete(ditto, collection, txn, id)

fun ditto_collection_remove(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    id: CValue<DynamicArray<UByteVar>>,
): CValue<BoolResult> = delete(ditto, collection, txn, id)

fun ditto_collection_update(
    dittoHandle: CPointer<CDitto>,
    collection_name_ptr: String,
    write_txn_ptr: CPointer<CWriteTransaction>,
    doc_ptr: CPointer<CDocument>,
): Int {
    val doc = doc_ptr.pointed.value
    @Suppress("UNCHECKED_CAST")
    dittoHandle.store.stage(write_txn_ptr.pointed, collection_name_ptr, keyOf(doc), deepCopy(doc) as Document)
    return 0
}

/** Whether [id] may be a document id: anything but null and floating-point numbers. */
private fun validId(id: Any?) = id != null && id !is Float && id !is Double

/** Writes [value] into [collection] in [txn] as [strategy] says; returns the key of its id. */
private fun insert(store: Store, txn: CWriteTransaction, collection: String, value: Document, strategy: WriteStrategyRs): String {
    val key = keyOf(value)
    val old = store.get(collection, key, txn)
    val new = when {
        old == null -> value
        strategy == WriteStrategyRs.InsertIfAbsent || strategy == WriteStrategyRs.InsertDefaultIfAbsent -> return key
        else -> old + value
    }
    if (strategy != WriteStrategyRs.UpdateDifferentValues || old == null || !encodeCbor(new).contentEquals(encodeCbor(old))) {
        store.stage(txn, collection, key, new)
    }
    return key
}

fun ditto_collection_insert_value(
    ditto: CPointer<CDitto>,
    collection: String,
    doc_cbor: CValue<DynamicArray<UByteVar>>,
    write_strategy: WriteStrategyRs,
    log_hint: String,
    txn: CPointer<CWriteTransaction>?,
): CValue<InsertResult> = cValue {
    @Suppress("UNCHECKED_CAST")
    val value = runCatching { decodeCbor(doc_cbor.toByteArray()) }.getOrNull() as? Document
        ?: return@cValue run { status_code = legacyFailure(INVALID, "The value is not a map with string keys.") }
    val doc = if ("_id" in value) value else value + ("_id" to "%016x%08x".format(Random.nextLong(), Random.nextInt()))
    if (!validId(doc["_id"])) return@cValue run { status_code = legacyFailure(INVALID, "Invalid document id: ${doc["_id"]}") }
    val store = ditto.store
    val key = txn?.let { insert(store, it.pointed, collection, doc, write_strategy) }
        ?: store.autoCommit { insert(store, it, collection, doc, write_strategy) }
    id = byteSlice(idBytes(key))
}

fun ditto_document_cbor(document: CPointer<CDocument>): CValue<DynamicArray<UByteVar>> =
    byteSlice(encodeCbor(document.pointed.value)).readValue()

/** Documents are garbage collected; freeing one is a no-op. */
fun ditto_document_free(document: CPointer<CDocument>) {}

fun ditto_document_id(document: CPointer<CDocument>): CValue<DynamicArray<UByteVar>> =
    byteSlice(encodeCbor(document.pointed.value["_id"])).readValue()

/** Marks a path that leads nowhere. */
private object Missing

/** The value at [path] in [value], or [Missing]; CRDT values are leaves. */
private fun lookup(value: Any?, path: Path): Any? = path.fold(value) { current, key ->
    when {
        current is Map<*, *> && crdtTypeOf(current) == null && key in current.keys -> current[key]
        current is List<*> && key is Int && key in current.indices -> current[key]
        else -> return Missing
    }
}

/** The value [type] reads from [value] (ffi-store.md §5.4), or [Missing]. */
private fun accessed(value: Any?, type: PathAccessorType): Any? {
    val crdt = crdtTypeOf(value)
    val inner = (value as? Map<*, *>)?.get("_value")
    val plain = when (crdt) {
        null -> value
        DittoCrdtType.Register -> inner
        else -> Missing
    }
    val number = when (crdt) {
        null -> value
        DittoCrdtType.Counter -> inner
        else -> Missing
    }
    fun Any?.ifIs(fits: Boolean) = if (this == null || fits) this else Missing
    return when (type) {
        PathAccessorType.Any -> if (crdt == DittoCrdtType.Attachment) value else plain
        PathAccessorType.String -> plain.ifIs(plain is String)
        PathAccessorType.Bool -> plain.ifIs(plain is Boolean)
        PathAccessorType.Array -> plain.ifIs(plain is List<*>)
        PathAccessorType.Object -> plain.ifIs(plain is Map<*, *>)
        PathAccessorType.Int -> (number as? Number)?.toDouble()
            ?.takeIf { it % 1 == 0.0 && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt() ?: number.ifIs(false)
        PathAccessorType.Float -> (number as? Number)?.toFloat() ?: number.ifIs(false)
        PathAccessorType.Double -> (number as? Number)?.toDouble() ?: number.ifIs(false)
        PathAccessorType.Counter -> if (crdt == DittoCrdtType.Counter) (inner as Number).toDouble() else Missing
        PathAccessorType.Register -> if (crdt == null || crdt == DittoCrdtType.Register) plain else Missing
        PathAccessorType.Attachment -> if (crdt == DittoCrdtType.Attachment) value else Missing
    }
}

fun ditto_document_get_cbor_with_path_type(
    document: CPointer<CDocument>,
    path: String,
    path_type: PathAccessorType,
): CValue<PathCborResult> = cValue {
    val found = parsePath(path).let { if (it == null) Missing else lookup(document.pointed.value, it) }
    val value = if (found === Missing) Missing else accessed(found, path_type)
    if (value !== Missing) cbor = byteSlice(encodeCbor(value))
}

/** The value that holds the last step of [path] in [doc]; with [create], missing maps on the way are made. */
@Suppress("UNCHECKED_CAST")
private fun parentOf(doc: MutableMap<String, Any?>, path: Path, create: Boolean): Any? =
    path.dropLast(1).fold<Any, Any?>(doc) { current, key ->
        val next = lookup(current, listOf(key))
        if (next !== Missing || !create || key !is String || current !is MutableMap<*, *> || crdtTypeOf(current) != null) next
        else LinkedHashMap<String, Any?>().also { (current as MutableMap<String, Any?>)[key] = it }
    }

/** Sets the value at [path]; with [ifAbsent] (a default value), only where there is none. */
@Suppress("UNCHECKED_CAST")
private fun setAt(doc: CPointer<CDocument>, path: String, cbor: CValue<DynamicArray<UByteVar>>, ifAbsent: Boolean): Int {
    val steps = parsePath(path) ?: return legacyFailure(INVALID, "Invalid path: $path")
    val value = decodeCbor(cbor.toByteArray())
    val parent = parentOf(doc.pointed.value, steps, create = true)
    val key = steps.last()
    when {
        parent is MutableMap<*, *> && crdtTypeOf(parent) == null && key is String ->
            (parent as MutableMap<String, Any?>).let { if (!ifAbsent || key !in it) it[key] = value }
        parent is MutableList<*> && key is Int && key in 0..parent.size ->
            (parent as MutableList<Any?>).let { if (key == it.size) it += value else if (!ifAbsent) it[key] = value }
        else -> return legacyFailure(NOT_FOUND, "Nothing can be set at $path.")
    }
    return 0
}

fun ditto_document_set_cbor(doc_ptr: CPointer<CDocument>, at_path: String, cbor_bytes: CValue<DynamicArray<UByteVar>>): Int =
    setAt(doc_ptr, at_path, cbor_bytes, ifAbsent = false)

fun ditto_document_set_cbor_with_timestamp(
    doc_ptr: CPointer<CDocument>,
    at_path: String,
    cbor_bytes: CValue<DynamicArray<UByteVar>>,
    timestamp: UInt,
): Int = setAt(doc_ptr, at_path, cbor_bytes, ifAbsent = timestamp == 0u)

fun ditto_document_remove(doc_ptr: CPointer<CDocument>, at_path: String): Int {
    val steps = parsePath(at_path) ?: return legacyFailure(INVALID, "Invalid path: $at_path")
    val parent = parentOf(doc_ptr.pointed.value, steps, create = false)
    val key = steps.last()
    when {
        parent is MutableMap<*, *> && crdtTypeOf(parent) == null && key in parent.keys -> (parent as MutableMap<Any, Any?>).remove(key)
        parent is MutableList<*> && key is Int && key in parent.indices -> parent.removeAt(key)
        else -> return legacyFailure(NOT_FOUND, "Nothing to remove at $at_path.")
    }
    return 0
}

fun ditto_document_increment_counter(doc_ptr: CPointer<CDocument>, at_path: String, amount: Double): Int {
    val counter = parsePath(at_path)?.let { lookup(doc_ptr.pointed.value, it) }
    if (crdtTypeOf(counter) != DittoCrdtType.Counter) return legacyFailure(NOT_FOUND, "No counter at $at_path.")
    @Suppress("UNCHECKED_CAST")
    (counter as MutableMap<String, Any?>)["_value"] = (counter["_value"] as Number).toDouble() + amount
    return 0
}

fun ditto_validate_document_id(cbor: CValue<DynamicArray<UByteVar>>, out_cbor: CPointer<DynamicArray<UByteVar>>): Int {
    val id = runCatching { decodeCbor(cbor.toByteArray()) }.getOrNull()
    if (!validId(id)) return legacyFailure(INVALID, "Invalid document id: $id")
    val slice = byteSlice(encodeCbor(id))
    out_cbor.pointed.array = slice.array
    out_cbor.pointed.size = slice.size
    return 0
}

/** The id as a JSON literal, or with [StringPrimitiveFormat.WithoutQuotes] a string id bare. */
fun ditto_document_id_query_compatible(
    id: CValue<DynamicArray<UByteVar>>,
    string_primitive_format: StringPrimitiveFormat,
): CPointer<ByteVar> {
    val value = decodeCbor(id.toByteArray())
    val bare = value is String && string_primitive_format == StringPrimitiveFormat.WithoutQuotes
    return cString(if (bare) value as String else encodeJson(value))
}
