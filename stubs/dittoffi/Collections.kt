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

fun ditto_collection(ditto: CPointer<CDitto>, name: String): Int = throw NotImplementedError("issue [E]")

fun ditto_get_collection_names(ditto: CPointer<CDitto>): CValue<CollectionNamesResult> = throw NotImplementedError("issue [E]")

fun ditto_write_transaction(ditto: CPointer<CDitto>, log_hint: String?): CValue<WriteTxnResult> =
    throw NotImplementedError("issue [E]")

fun ditto_write_transaction_commit(ditto: CPointer<CDitto>, txn: CPointer<CWriteTransaction>): Int =
    throw NotImplementedError("issue [E]")

fun ditto_write_transaction_rollback(ditto: CPointer<CDitto>, txn: CPointer<CWriteTransaction>): Unit =
    throw NotImplementedError("issue [E]")

fun ditto_read_transaction(ditto: CPointer<CDitto>): CValue<ReadTxnResult> = throw NotImplementedError("issue [E]")

fun ditto_read_transaction_free(txn: CPointer<CReadTransaction>): Unit = throw NotImplementedError("issue [E]")

fun ditto_collection_get(
    dittoHandle: CPointer<CDitto>,
    collection_name_ptr: String,
    doc_id_ptr: CValue<DynamicArray<UByteVar>>,
    read_txn_ptr: CPointer<CReadTransaction>,
): CValue<DocumentResult> = throw NotImplementedError("issue [E]")

fun ditto_collection_get_with_write_transaction(
    dittoHandle: CPointer<CDitto>,
    collection_name_ptr: String,
    doc_id_ptr: CValue<DynamicArray<UByteVar>>,
    write_txn_ptr: CPointer<CWriteTransaction>,
): CValue<DocumentResult> = throw NotImplementedError("issue [E]")

fun ditto_collection_evict(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    id: CValue<DynamicArray<UByteVar>>,
): CValue<BoolResult> = throw NotImplementedError("issue [E]")

fun ditto_collection_remove(
    ditto: CPointer<CDitto>,
    collection: String,
    txn: CPointer<CWriteTransaction>,
    id: CValue<DynamicArray<UByteVar>>,
): CValue<BoolResult> = throw NotImplementedError("issue [E]")

fun ditto_collection_update(
    dittoHandle: CPointer<CDitto>,
    collection_name_ptr: String,
    write_txn_ptr: CPointer<CWriteTransaction>,
    doc_ptr: CPointer<CDocument>,
): Int = throw NotImplementedError("issue [E]")

fun ditto_collection_insert_value(
    ditto: CPointer<CDitto>,
    collection: String,
    doc_cbor: CValue<DynamicArray<UByteVar>>,
    write_strategy: WriteStrategyRs,
    log_hint: String,
    txn: CPointer<CWriteTransaction>?,
): CValue<InsertResult> = throw NotImplementedError("issue [E]")

fun ditto_document_cbor(document: CPointer<CDocument>): CValue<DynamicArray<UByteVar>> = throw NotImplementedError("issue [E]")

fun ditto_document_free(document: CPointer<CDocument>): Unit = throw NotImplementedError("issue [E]")

fun ditto_document_id(document: CPointer<CDocument>): CValue<DynamicArray<UByteVar>> = throw NotImplementedError("issue [E]")

fun ditto_document_get_cbor_with_path_type(
    document: CPointer<CDocument>,
    path: String,
    path_type: PathAccessorType,
): CValue<PathCborResult> = throw NotImplementedError("issue [E]")

fun ditto_document_set_cbor(doc_ptr: CPointer<CDocument>, at_path: String, cbor_bytes: CValue<DynamicArray<UByteVar>>): Int =
    throw NotImplementedError("issue [E]")

fun ditto_document_set_cbor_with_timestamp(
    doc_ptr: CPointer<CDocument>,
    at_path: String,
    cbor_bytes: CValue<DynamicArray<UByteVar>>,
    timestamp: UInt,
): Int = throw NotImplementedError("issue [E]")

fun ditto_document_remove(doc_ptr: CPointer<CDocument>, at_path: String): Int = throw NotImplementedError("issue [E]")

fun ditto_document_increment_counter(doc_ptr: CPointer<CDocument>, at_path: String, amount: Double): Int =
    throw NotImplementedError("issue [E]")

fun ditto_validate_document_id(cbor: CValue<DynamicArray<UByteVar>>, out_cbor: CPointer<DynamicArray<UByteVar>>): Int =
    throw NotImplementedError("issue [E]")

fun ditto_document_id_query_compatible(id: CValue<DynamicArray<UByteVar>>, string_primitive_format: StringPrimitiveFormat): CPointer<ByteVar> =
    throw NotImplementedError("issue [E]")
