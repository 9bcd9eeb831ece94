// Stand-in for the native core's DQL execution, query results, change observers and sync subscriptions.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.dittoffi_query_result
import dittoffi.jvm.dittoffi_query_result_item
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar

fun dittoffi_try_exec_statement(
    ditto: CPointer<CDitto>,
    statement: String,
    args_cbor: CValue<DynamicArray<UByteVar>>,
): CValue<dittoffi_result_dittoffi_query_result_ptr> = throw NotImplementedError("issue [G]")

fun dittoffi_query_result_item_count(result: CPointer<dittoffi_query_result>): UInt = throw NotImplementedError("issue [G]")

fun dittoffi_query_result_item_at(result: CPointer<dittoffi_query_result>, idx: UInt): CPointer<dittoffi_query_result_item> =
    throw NotImplementedError("issue [G]")

fun dittoffi_query_result_item_cbor(item: CPointer<dittoffi_query_result_item>): CValue<DynamicArray<UByteVar>> =
    throw NotImplementedError("issue [G]")

fun dittoffi_query_result_item_json(item: CPointer<dittoffi_query_result_item>): CPointer<ByteVar>? =
    throw NotImplementedError("issue [G]")

fun dittoffi_query_result_item_free(item: CPointer<dittoffi_query_result_item>): Unit = throw NotImplementedError("issue [G]")

fun dittoffi_query_result_mutated_document_id_count(result: CPointer<dittoffi_query_result>): UInt =
    throw NotImplementedError("issue [G]")

fun dittoffi_query_result_mutated_document_id_at(result: CPointer<dittoffi_query_result>, idx: UInt): CValue<DynamicArray<UByteVar>> =
    throw NotImplementedError("issue [G]")

fun dittoffi_query_result_free(result: CPointer<dittoffi_query_result>): Unit = throw NotImplementedError("issue [G]")

fun dittoffi_try_experimental_register_change_observer_str(
    ditto: CPointer<CDitto>,
    query: String,
    query_args_cbor: CValue<DynamicArray<UByteVar>>?,
    lq_availability: LiveQueryAvailability,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>>,
): CValue<dittoffi_result_int64> = throw NotImplementedError("issue [G]")

fun dittoffi_try_add_sync_subscription(
    handle: CPointer<CDitto>,
    query: String,
    query_arguments_cbor: CValue<DynamicArray<UByteVar>>?,
): CValue<dittoffi_result_void> = throw NotImplementedError("issue [G]")

fun dittoffi_try_remove_sync_subscription(
    handle: CPointer<CDitto>,
    query: String,
    query_arguments_cbor: CValue<DynamicArray<UByteVar>>?,
): CValue<dittoffi_result_void> = throw NotImplementedError("issue [G]")
