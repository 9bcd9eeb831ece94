// Stand-in for the native core's legacy queries, live queries, legacy subscriptions and hashes.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CDocument
import dittoffi.jvm.CWriteTransaction
import dittoffi.jvm.LegacySubscriptionHandle
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.ULongVarOf
import kotlinx.cinterop.allocArrayOf
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.nativeHeap
import kotlinx.cinterop.plus
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import java.security.MessageDigest

/** The legacy status for a query that can't run. */
private const val INVALID = -1

/** A legacy query on [collection]: its expression, arguments and sort keys (`true` for descending). */
internal class LegacyQuery(
    val collection: String,
    query: String,
    private val args: Map<String, Any?>,
    private val orderBy: List<Pair<Path, Boolean>>,
    private val limit: Int,
    private val offset: UInt,
) {
    private val expression = parseExpression(query).also { it.evaluate(emptyMap(), args) }

    /** The matching documents as [txn] (or, when null, the committed state) sees them: sorted, offset, limited. */
    fun run(store: Store, txn: CWriteTransaction? = null): List<Document> {
        return store.documents(collection, txn).values.filter { expression.matches(it, args) }
            .ordered(orderBy, minOf(offset, Int.MAX_VALUE.toUInt()).toInt(), limit.takeIf { it >= 0 })
    }
}

/** The query copied out of the caller's memory; throws [QuerySyntaxException] or [MissingArgumentException]. */
@Suppress("UNCHECKED_CAST")
internal fun legacyQuery(
    collection: String,
    query: String,
    args: CValue<DynamicArray<UByteVar>>?,
    orderBy: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
) = LegacyQuery(
    collection, query, args?.let { decodeCbor(it.toByteArray()) as Map<String, Any?> }.orEmpty(),
    orderBy.useContents {
        (0 until size).map { i ->
            val param = (array + i)!!.pointed
            val key = param.query_c_str!!.toKString()
            (parsePath(key) ?: throw QuerySyntaxException("Bad sort key '$key'")) to (param.direction == QuerySortDirection.Descending)
        }
    },
    limit, offset,
)

/** 0 when [block] ran; a query that can't run gives a failure status with its message. */
internal inline fun queryStatus(block: () -> Unit): Int = try {
    block()
    0
} catch (e: QuerySyntaxException) {
    legacyFailure(INVALID, e.message!!)
} catch (e: MissingArgumentException) {
    legacyFailure(INVALID, e.message!!)
}

/** A vector of new document snapshots of [docs]. */
internal fun documentVector(docs: List<Document>) =
    Vector(nativeHeap.allocArrayOf(docs.map { CPointerVarOf<CPointer<CDocument>>().apply { value = newDocument(it) } }), docs.size, docs.size)

/** The pointers of a slice. */
private fun <T : CPointed> CValue<DynamicArray<CPointerVarOf<CPointer<T>>>>.pointers(): List<CPointer<T>> =
    useContents { (0 until size).map { (array + it)!!.pointed.value!! } }

fun ditto_collection_exec_query_str(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>?,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<DocumentsResult> = cValue {
    status_code = queryStatus {
        documents = documentVector(legacyQuery(collection, query, query_args_cbor, order_by, limit, offset).run(ditto.store, txn?.pointed))
    }
}

/** Deletes the matching documents in [txn] (eviction and removal are both a delete here) and returns their ids. */
private fun deleteMatching(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    query: String,
    args: CValue<DynamicArray<UByteVar>>?,
    orderBy: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
) = cValue<IdsResult> {
    status_code = queryStatus {
        val store = ditto.store
        val keys = legacyQuery(collection, query, args, orderBy, limit, offset).run(store, txn.pointed).map(::keyOf)
        keys.forEach { store.stage(txn.pointed, collection, it, null) }
        ids = Vector(nativeHeap.allocArrayOf(keys.map { byteSlice(idBytes(it)) }), keys.size, keys.size)
    }
}

/**
 * In the native core, eviction takes the matching documents out of the local store only, while
 * removal also records their deletion for the peers that sync them; this stub stages the same
 * plain delete for both, so this call and the remove call below give the same result.
 */
fun ditto_collection_evict_query_str(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<IdsResult> = deleteMatching(ditto, collection, txn, query, query_args_cbor, order_by, limit, offset)

fun ditto_collection_remove_query_str(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<IdsResult> = deleteMatching(ditto, collection, txn, query, query_args_cbor, order_by, limit, offset)

@Suppress("UNCHECKED_CAST")
fun ditto_collection_update_multiple(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    documents: CValue<Vector<CPointerVarOf<CPointer<CDocument>>>>,
): Int {
    documents.useContents { mapToPointers() }.map { it.pointed.value }
        .forEach { ditto.store.stage(txn.pointed, collection, keyOf(it), deepCopy(it) as Document) }
    return 0
}

/** A slice of the indexes. */
private fun indexes(list: List<Int>) =
    DynamicArray(nativeHeap.allocArrayOf(list.map { i -> ULongVarOf<ULong>().apply { value = i.toULong() } }), list.size)

/** The positions in [seq] of one of its longest increasing subsequences. */
private fun increasing(seq: List<Int>): Set<Int> {
    val tails = ArrayList<Int>()
    val prev = IntArray(seq.size)
    for (i in seq.indices) {
        var lo = 0
        var hi = tails.size
        while (lo < hi) ((lo + hi) / 2).let { if (seq[tails[it]] < seq[i]) lo = it + 1 else hi = it }
        prev[i] = if (lo > 0) tails[lo - 1] else -1
        if (lo == tails.size) tails += i else tails[lo] = i
    }
    return buildSet { generateSequence(tails.lastOrNull()) { prev[it].takeIf { p -> p >= 0 } }.forEach { add(it) } }
}

/**
 * A legacy live query: each event carries the new documents and, after the first, the old ones with the insertions
 * and updates (into new), deletions (into old) and the fewest moves (old, new pairs); a moved document is not an update.
 */
private class LegacyLiveQuery(
    private val query: LegacyQuery,
    availability: LiveQueryAvailability,
    kept: KeptCallback<(CPointer<out CPointed>?, CValue<c_cb_params>) -> Unit>,
) : LiveQuery<(CPointer<out CPointed>?, CValue<c_cb_params>) -> Unit>(query.collection, availability, kept) {
    override fun run(store: Store) = query.run(store)

    override fun deliver(old: List<Document>?, new: List<Document>) = kept.callback(kept.context, cValue {
        documents = documentVector(new)
        initial = old == null
        if (old == null) return@cValue
        old_documents = documentVector(old)
        val oldAt = old.withIndex().associate { (i, doc) -> keyOf(doc) to i }
        val newKeys = new.map(::keyOf)
        val both = newKeys.indices.filter { newKeys[it] in oldAt }
        val stay = increasing(both.map { oldAt.getValue(newKeys[it]) })
        insertions = indexes(newKeys.indices.filter { newKeys[it] !in oldAt })
        val newSet = newKeys.toSet()
        deletions = indexes(old.indices.filter { keyOf(old[it]) !in newSet })
        updates = indexes(both.filterIndexed { i, at -> i in stay && !sameDocument(old[oldAt.getValue(newKeys[at])], new[at]) })
        moves = indexes(both.filterIndexed { i, _ -> i !in stay }.flatMap { listOf(oldAt.getValue(newKeys[it]), it) })
    })
}

fun ditto_live_query_register_str(
    ditto: CPointer<CDitto>,
    collection: String,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
    lq_availability: LiveQueryAvailability,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CValue<c_cb_params>) -> Unit>>,
): CValue<I64Result> = cValue {
    status_code = queryStatus {
        val parsed = legacyQuery(collection, query, query_args_cbor, order_by, limit, offset)
        i64 = ditto.liveQueries.register(LegacyLiveQuery(parsed, lq_availability, KeptCallback.keep(ctx, retain, release, callback)!!))
    }
}

fun ditto_live_query_start(dittoHandle: CPointer<CDitto>, id: Long): Int =
    if (dittoHandle.liveQueries.start(id)) 0 else legacyFailure(INVALID, "No live query has the id $id.")

fun ditto_live_query_stop(dittoHandle: CPointer<CDitto>, id: Int) = dittoHandle.liveQueries.stop(id.toLong())

fun ditto_live_query_signal_available_next(ditto: CPointer<CDitto>, id: Long) = ditto.liveQueries.signal(id)

/** The legacy subscriptions of an instance. */
private class LegacySubscriptions : HashSet<LegacySubscriptionHandle>()

private val CPointer<CDitto>.legacySubscriptions get() = instance.part { LegacySubscriptions() }

/** Records the (validated) query: there is no network to sync it with. */
fun ditto_add_subscription_with_easier_unregistering(
    handle: CPointer<CDitto>,
    collection: String,
    query: String,
    query_args: CValue<DynamicArray<UByteVar>>?,
    order_by_arr: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<LegacySubscriptionResult> = cValue {
    status_code = queryStatus {
        val subscription = LegacySubscriptionHandle(legacyQuery(collection, query, query_args, order_by_arr, limit, offset))
        handle.legacySubscriptions.let { synchronized(it) { it += subscription } }
        this.handle = subscription.ptr
    }
}

fun ditto_unregister_and_free_legacy_subscription(ditto: CPointer<CDitto>, subscription: CPointer<LegacySubscriptionHandle>) {
    ditto.legacySubscriptions.let { synchronized(it) { it -= subscription.pointed } }
}

/** The first 8 bytes of the SHA-256 of the canonical CBOR of [value]. */
private fun hashOf(value: Any?): ULong =
    MessageDigest.getInstance("SHA-256").digest(encodeCbor(value)).take(8).fold(0uL) { h, b -> (h shl 8) or b.toUByte().toULong() }

/** The hash as four dashed groups of hex digits. */
private fun mnemonic(hash: ULong) = "%016x".format(hash.toLong()).chunked(4).joinToString("-")

private fun documentsHash(documents: CValue<DynamicArray<CPointerVarOf<CPointer<CDocument>>>>) =
    hashOf(documents.pointers().map { it.pointed.value })

fun ditto_documents_hash(documents: CValue<DynamicArray<CPointerVarOf<CPointer<CDocument>>>>): CValue<U64SResult> =
    cValue { u64_s = documentsHash(documents) }

fun ditto_documents_hash_mnemonic(documents: CValue<DynamicArray<CPointerVarOf<CPointer<CDocument>>>>): CValue<CStringResult> =
    cValue { c_string = cString(mnemonic(documentsHash(documents))) }

/** The hash of each (collection, query) with its current result; throws when a query can't run. */
private fun queriesHash(
    ditto: CPointer<CDitto>,
    collections: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
    queries: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
) = hashOf(
    collections.pointers().map { it.toKString() }.zip(queries.pointers().map { it.toKString() })
        .map { (c, q) -> listOf(c, q, LegacyQuery(c, q, emptyMap(), emptyList(), -1, 0u).run(ditto.store)) },
)

fun ditto_queries_hash(
    ditto: CPointer<CDitto>,
    coll_names: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
    queries: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
): CValue<U64Result> = cValue { status_code = queryStatus { u64 = queriesHash(ditto, coll_names, queries) } }

fun ditto_queries_hash_mnemonic(
    ditto: CPointer<CDitto>,
    coll_names: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
    queries: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
): CValue<CStringResult> = cValue { status_code = queryStatus { c_string = cString(mnemonic(queriesHash(ditto, coll_names, queries))) } }
