// Stand-in for the native core's DQL execution, query results, change observers and sync subscriptions.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.dittoffi_error
import dittoffi.jvm.dittoffi_query_result
import dittoffi.jvm.dittoffi_query_result_item
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import kotlinx.cinterop.readValue
import java.util.Base64
import kotlin.random.Random

/** A statement that parses but can't run, with its error [code]. */
private class DqlFailure(val code: dittoffi_error_code, message: String) : Exception(message)

/** Null when [block] ran, else the error for the statement or arguments it refused. */
private inline fun dqlError(block: () -> Unit): CPointer<dittoffi_error>? = try {
    block()
    null
} catch (e: QuerySyntaxException) {
    ffiError(dittoffi_error_code.DqlQueryCompilation, e.message!!)
} catch (e: MissingArgumentException) {
    ffiError(dittoffi_error_code.DqlInvalidQueryArgs, e.message!!)
} catch (e: DqlFailure) {
    ffiError(e.code, e.message!!)
}

@Suppress("UNCHECKED_CAST")
private fun argsOf(cbor: CValue<DynamicArray<UByteVar>>?) = cbor?.let { decodeCbor(it.toByteArray()) as? Map<String, Any?> }.orEmpty()

/** The SELECT in [text] with its arguments checked; other statements are not supported here. */
private fun selectOf(text: String, args: Map<String, Any?>): DqlStatement.Select {
    val statement = parseDql(text) as? DqlStatement.Select
        ?: throw DqlFailure(dittoffi_error_code.DqlUnsupported, "Only SELECT is supported here: $text")
    return statement.also { it.where?.evaluate(emptyMap(), args) }
}

/** The documents [where] matches, in insertion order. */
private fun DqlStatement.matching(store: Store, args: Map<String, Any?>) =
    store.documents(collection).values.filter { where?.matches(it, args) ?: true }

/** The matching documents: sorted, offset, limited. */
private fun DqlStatement.Select.run(store: Store, args: Map<String, Any?>): List<Document> =
    matching(store, args).ordered(orderBy, offset ?: 0, limit)

/** An attachment's id bytes, stored as a byte string or as a list of bytes. */
private fun idBytesOf(id: Any?) = id as? ByteArray ?: (id as List<*>).map { (it as Number).toByte() }.toByteArray()

/** [value] as DQL shows it: counters and registers as their values, attachments as token maps (ffi-store.md §5.8). */
private fun render(value: Any?): Any? = when (crdtTypeOf(value)) {
    DittoCrdtType.Attachment -> (value as Map<*, *>).let {
        mapOf(
            "id" to Base64.getUrlEncoder().withoutPadding().encodeToString(idBytesOf(it["_id"])),
            "len" to (it["_len"] as Number).toInt(),
            "metadata" to it["_meta"],
        )
    }
    DittoCrdtType.Counter, DittoCrdtType.Register -> render(queryValue(value))
    else -> when (value) {
        is Map<*, *> -> value.mapValues { render(it.value) }
        is List<*> -> value.map(::render)
        else -> value
    }
}

@Suppress("UNCHECKED_CAST")
private fun result(docs: List<Document>, mutated: List<String> = emptyList()) =
    dittoffi_query_result(docs.map { render(it) as Map<String, Any?> }, mutated.map(::idBytes))

/** Sets [value] at [path] in [doc], making missing maps on the way. */
@Suppress("UNCHECKED_CAST")
private fun setAt(doc: MutableMap<String, Any?>, path: Path, value: Any?) {
    val parent = path.dropLast(1).fold<Any, Any?>(doc) { v, key ->
        if (v !is MutableMap<*, *> || key !is String) valueAt(v, listOf(key))
        else (v as MutableMap<String, Any?>).getOrPut(key) { LinkedHashMap<String, Any?>() }
    }
    val key = path.last()
    when {
        key == "_id" && path.size == 1 -> throw DqlFailure(dittoffi_error_code.StoreQuery, "The _id of a document can't be changed.")
        parent is MutableMap<*, *> && key is String -> (parent as MutableMap<String, Any?>)[key] = value
        parent is MutableList<*> && key is Int && key in 0..parent.size ->
            (parent as MutableList<Any?>).let { if (key == it.size) it += value else it[key] = value }
        else -> throw DqlFailure(dittoffi_error_code.StoreQuery, "Nothing can be set at $path.")
    }
}

/**
 * Runs [statement] in one auto-committed transaction. INSERT gives a document without `_id` a random one and refuses
 * an `_id` that is already there (`StoreQuery`); UPDATE, DELETE and EVICT act on every matching document.
 */
@Suppress("UNCHECKED_CAST")
private fun execute(store: Store, statement: DqlStatement, args: Map<String, Any?>): dittoffi_query_result {
    val c = statement.collection
    statement.where?.evaluate(emptyMap(), args)
    if (statement is DqlStatement.Select) return result(statement.run(store, args))
    return store.autoCommit { txn ->
        val mutated = when (statement) {
            is DqlStatement.Insert -> statement.documents.map { e ->
                val value = e.evaluate(emptyMap(), args) as? Map<String, Any?>
                    ?: throw DqlFailure(dittoffi_error_code.ValidationNotAMap, "A document to insert must be a map.")
                val doc = if ("_id" in value) value else value + ("_id" to "%016x%08x".format(Random.nextLong(), Random.nextInt()))
                keyOf(doc).also {
                    if (store.get(c, it, txn) != null) {
                        throw DqlFailure(dittoffi_error_code.StoreQuery, "A document with _id ${doc["_id"]} already exists.")
                    }
                    store.stage(txn, c, it, doc)
                }
            }
            is DqlStatement.Update -> {
                statement.assignments.forEach { it.second.evaluate(emptyMap(), args) }
                statement.matching(store, args).map { old ->
                    val new = deepCopy(old) as MutableMap<String, Any?>
                    statement.assignments.forEach { (path, e) -> setAt(new, path, e.evaluate(old, args)) }
                    keyOf(old).also { store.stage(txn, c, it, new) }
                }
            }
            else -> statement.matching(store, args).map { keyOf(it).also { key -> store.stage(txn, c, key, null) } }
        }
        result(emptyList(), mutated)
    }
}

fun dittoffi_try_exec_statement(
    ditto: CPointer<CDitto>,
    statement: String,
    args_cbor: CValue<DynamicArray<UByteVar>>,
): CValue<dittoffi_result_dittoffi_query_result_ptr> = cValue {
    error = dqlError { success = execute(ditto.store, parseDql(statement), argsOf(args_cbor)).ptr }
}

fun dittoffi_query_result_item_count(result: CPointer<dittoffi_query_result>): UInt = result.pointed.items.size.toUInt()

fun dittoffi_query_result_item_at(result: CPointer<dittoffi_query_result>, idx: UInt): CPointer<dittoffi_query_result_item> =
    dittoffi_query_result_item(result.pointed.items[idx.toInt()]).ptr

fun dittoffi_query_result_item_cbor(item: CPointer<dittoffi_query_result_item>): CValue<DynamicArray<UByteVar>> =
    byteSlice(encodeCbor(item.pointed.value)).readValue()

fun dittoffi_query_result_item_json(item: CPointer<dittoffi_query_result_item>): CPointer<ByteVar>? =
    cString(encodeJson(item.pointed.value))

/** Items and results are garbage collected; freeing one is a no-op. */
fun dittoffi_query_result_item_free(item: CPointer<dittoffi_query_result_item>) {}

fun dittoffi_query_result_mutated_document_id_count(result: CPointer<dittoffi_query_result>): UInt =
    result.pointed.mutated.size.toUInt()

fun dittoffi_query_result_mutated_document_id_at(result: CPointer<dittoffi_query_result>, idx: UInt): CValue<DynamicArray<UByteVar>> =
    byteSlice(result.pointed.mutated[idx.toInt()]).readValue()

fun dittoffi_query_result_free(result: CPointer<dittoffi_query_result>) {}

/** A change observer: each event carries the whole result of its SELECT. */
private class ChangeObserver(
    private val select: DqlStatement.Select,
    private val args: Map<String, Any?>,
    availability: LiveQueryAvailability,
    kept: KeptCallback<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>,
) : LiveQuery<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>(select.collection, availability, kept) {
    override fun run(store: Store) = select.run(store, args)

    override fun deliver(old: List<Document>?, new: List<Document>) = kept.callback(kept.context, cValue { query_result = result(new).ptr })
}

fun dittoffi_try_experimental_register_change_observer_str(
    ditto: CPointer<CDitto>,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    lq_availability: LiveQueryAvailability,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>>,
): CValue<dittoffi_result_int64> = cValue {
    error = dqlError {
        val args = argsOf(query_args_cbor)
        val observer = ChangeObserver(selectOf(query, args), args, lq_availability, KeptCallback.keep(ctx, retain, release, callback)!!)
        success = ditto.liveQueries.register(observer)
    }
}

/** The sync subscriptions of an instance: (query, argument CBOR as Latin-1 text), one entry per registration. */
private class SyncSubscriptions : ArrayList<Pair<String, String?>>()

private val CPointer<CDitto>.syncSubscriptions get() = instance.part { SyncSubscriptions() }

private fun subscriptionOf(query: String, args: CValue<DynamicArray<UByteVar>>?) =
    query to args?.let { String(it.toByteArray(), Charsets.ISO_8859_1) }

/** Records the (validated) SELECT: there is no network to sync it with. */
fun dittoffi_try_add_sync_subscription(
    handle: CPointer<CDitto>,
    query: String,
    query_arguments_cbor: CValue<DynamicArray<UByteVar>>?,
): CValue<dittoffi_result_void> = cValue {
    error = dqlError {
        selectOf(query, argsOf(query_arguments_cbor))
        handle.syncSubscriptions.let { synchronized(it) { it += subscriptionOf(query, query_arguments_cbor) } }
    }
}

fun dittoffi_try_remove_sync_subscription(
    handle: CPointer<CDitto>,
    query: String,
    query_arguments_cbor: CValue<DynamicArray<UByteVar>>?,
): CValue<dittoffi_result_void> = cValue {
    handle.syncSubscriptions.let { synchronized(it) { it -= subscriptionOf(query, query_arguments_cbor) } }
}
