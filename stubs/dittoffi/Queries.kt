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

fun ditto_collection_exec_query_str(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>?,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<DocumentsResult> = throw NotImplementedError("issue [F]")

fun ditto_collection_evict_query_str(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<IdsResult> = throw NotImplementedError("issue [F]")

fun ditto_collection_remove_query_str(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    order_by: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<IdsResult> = throw NotImplementedError("issue [F]")

fun ditto_collection_update_multiple(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    documents: CValue<Vector<CPointerVarOf<CPointer<CDocument>>>>,
): Int = throw NotImplementedError("issue [F]")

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
): CValue<I64Result> = throw NotImplementedError("issue [F]")

fun ditto_live_query_start(dittoHandle: CPointer<CDitto>, id: Long): Int = throw NotImplementedError("issue [F]")

fun ditto_live_query_stop(dittoHandle: CPointer<CDitto>, id: Int): Unit = throw NotImplementedError("issue [F]")

fun ditto_live_query_signal_available_next(ditto: CPointer<CDitto>, id: Long): Unit = throw NotImplementedError("issue [F]")

fun ditto_add_subscription_with_easier_unregistering(
    handle: CPointer<CDitto>,
    collection: String,
    query: String,
    query_args: CValue<DynamicArray<UByteVar>>?,
    order_by_arr: CValue<DynamicArray<COrderByParam>>,
    limit: Int,
    offset: UInt,
): CValue<LegacySubscriptionResult> = throw NotImplementedError("issue [F]")

fun ditto_unregister_and_free_legacy_subscription(ditto: CPointer<CDitto>, subscription: CPointer<LegacySubscriptionHandle>): Unit =
    throw NotImplementedError("issue [F]")

fun ditto_documents_hash(documents: CValue<DynamicArray<CPointerVarOf<CPointer<CDocument>>>>): CValue<U64SResult> =
    throw NotImplementedError("issue [F]")

fun ditto_documents_hash_mnemonic(documents: CValue<DynamicArray<CPointerVarOf<CPointer<CDocument>>>>): CValue<CStringResult> =
    throw NotImplementedError("issue [F]")

fun ditto_queries_hash(
    ditto: CPointer<CDitto>,
    coll_names: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
    queries: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
): CValue<U64Result> = throw NotImplementedError("issue [F]")

fun ditto_queries_hash_mnemonic(
    ditto: CPointer<CDitto>,
    coll_names: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
    queries: CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>>,
): CValue<CStringResult> = throw NotImplementedError("issue [F]")
