/*
 * Runs query-string operations against a collection through native calls: reading matching
 * documents, evicting them, removing them, and updating them. Each operation first encodes the
 * optional query arguments to bytes. It then builds the order-by array inside a memScoped
 * allocation and calls the native function with the write transaction. The returned status code
 * and payload vector go to wrapLMDBResult as a pair. Update needs a fixed order: fetch the native
 * documents, wrap them as mutable documents, run the caller's closure, then write the same vector
 * back in the same transaction.
 */
package live.ditto

import dittoffi.ditto_collection_evict_query_str
import dittoffi.ditto_collection_exec_query_str
import dittoffi.ditto_collection_remove_query_str
import dittoffi.ditto_collection_update_multiple
import dittoffi.mapToPointers
import dittoffi.memScoped
import dittoffi.jvm.CDitto
import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.readValue
import kotlinx.cinterop.useContents
import live.ditto.internal.ffi.DittoHandleWrapper

/**
 * Holds no state; every operation is a companion function that gets its handle and transaction
 * from the caller.
 */
internal class QueryOperator {

    companion object {

        /**
         * Unlike the other operations, the transaction may be null here, and the handle comes
         * wrapped rather than as a raw pointer.
         */
        fun exec(
            query: String,
            queryArgs: Map<String, Any?>?,
            collectionName: String,
            orderByDefinitions: List<OrderByParam>,
            limit: Int,
            offset: Int,
            dittoHandleWrapper: DittoHandleWrapper,
            writeTxn: CPointer<CWriteTransaction>?
        ): List<DittoDocument> {
            // Encoding happens before any native scope is entered, so the byte array outlives the
            // call that reads it.
            val queryArgsBytes = queryArgsBytesFromArgs(queryArgs)
            val docs = wrapLMDBResult {
                // The raw handle is only used inside withUnwrapped, for the length of the native
                // query call.
                dittoHandleWrapper.withUnwrapped { dittoHandle ->
                    execQuery(
                        collectionName, writeTxn, query, queryArgsBytes, orderByDefinitions, limit, offset, dittoHandle
                    )
                }.useContents {
                    // readValue copies the vector out as a CValue, because the struct seen by
                    // useContents is only valid inside this block.
                    val consumingVecCDocs = this.documents.readValue()
                    val statusCode = this.status_code

                    // Status code first, payload second; evict, remove and update build their
                    // pairs in the same order for wrapLMDBResult.
                    Pair(statusCode, consumingVecCDocs)
                }
            }
            // The unwrapped native document vector is turned into Kotlin document objects here.
            return documentsFromConsumingVecCDocs(docs)
        }
        
        fun evict(
            query: String,
            queryArgs: Map<String, Any?>?,
            collectionName: String,
            orderByDefinitions: List<OrderByParam>,
            limit: Int,
            offset: Int,
            dittoHandle: CPointer<CDitto>,
            writeTxn: CPointer<CWriteTransaction>,
        ): List<DittoDocumentId> {
            // Evict takes a raw handle and a non-null transaction, and returns only the IDs of the
            // affected documents.
            val queryArgsBytes = queryArgsBytesFromArgs(queryArgs)
            val ids = wrapLMDBResult {
                memScoped {
                    // The offset is passed as an unsigned value, so a negative Int would not
                    // arrive as a negative number.
                    ditto_collection_evict_query_str(
                        dittoHandle,
                        collectionName,
                        writeTxn,
                        query,
                        queryArgsBytes?.toUnsignedDynamicArrayAllocCValue(),
                        orderByDefinitions.toDynamicArray(memScope).readValue(),
                        limit,
                        offset.toUInt()
                    ).useContents {
                        val ids = this.ids.readValue()
                        val statusCode = this.status_code

                        Pair(statusCode, ids)
                    }
                }
            }
            // The ID slices from the native vector are converted into document IDs.
            return docIDsFromVecIDSlices(ids)
        }

        fun remove(
            query: String,
            queryArgs: Map<String, Any?>?,
            collectionName: String,
            orderByDefinitions: List<OrderByParam>,
            limit: Int,
            offset: Int,
            dittoHandle: CPointer<CDitto>,
            writeTxn: CPointer<CWriteTransaction>,
        ): List<DittoDocumentId> {
            val queryArgsBytes = queryArgsBytesFromArgs(queryArgs)
            val ids = wrapLMDBResult {
                memScoped {
                    // Same argument layout as evict; only the native function differs.
                    ditto_collection_remove_query_str(
                        dittoHandle,
                        collectionName,
                        writeTxn,
                        query,
                        queryArgsBytes?.toUnsignedDynamicArrayAllocCValue(),
                        orderByDefinitions.toDynamicArray(memScope).readValue(),
                        limit,
                        offset.toUInt()
                    ).useContents {
                        val ids = this.ids.readValue()
                        val statusCode = this.status_code

                        Pair(statusCode, ids)
                    }
                }
            }
            // Converts the removed documents' ID slices into document IDs.
            return docIDsFromVecIDSlices(ids)
        }

        fun update(
            query: String,
            queryArgs: Map<String, Any?>?,
            collectionName: String,
            orderByDefinitions: List<OrderByParam>,
            limit: Int,
            offset: Int,
            dittoHandle: CPointer<CDitto>,
            writeTxn: CPointer<CWriteTransaction>,
            closure: (mutableDocuments: List<DittoMutableDocument>) -> Unit
        ): Map<DittoDocumentId, List<DittoUpdateResult>> {
            // Update first runs a plain query in the caller's transaction to get the documents it
            // will change.
            val queryArgsBytes = queryArgsBytesFromArgs(queryArgs)
            val cDocuments = wrapLMDBResult {
                memScoped {
                    ditto_collection_exec_query_str(
                        dittoHandle,
                        collectionName,
                        writeTxn,
                        query,
                        queryArgsBytes?.toUnsignedDynamicArrayAllocCValue(),
                        orderByDefinitions.toDynamicArray(memScope).readValue(),
                        limit,
                        offset.toUInt()
                    ).useContents {
                        val documents = this.documents.readValue()
                        val statusCode = this.status_code

                        Pair(statusCode, documents)
                    }
                }
            }
            // Each mutable document wraps a pointer taken from cDocuments, the same vector later
            // passed to ditto_collection_update_multiple.
            val mutableDocuments: List<DittoMutableDocument> = cDocuments.useContents {
                this.mapToPointers().map { docPtr -> DittoMutableDocument(docPtr) }
            }
            // The closure runs before the write-back, so if it throws,
            // ditto_collection_update_multiple is never called.
            closure(mutableDocuments)
            wrapLMDB {
                ditto_collection_update_multiple(
                    dittoHandle,
                    collectionName,
                    writeTxn,
                    cDocuments
                )
            }
            // Keys are document IDs; if two documents shared an ID, associate would keep the later
            // one's results.
            return mutableDocuments.associate { (it.id to it.results) }
        }

        /**
         * Shared by exec. memScoped frees the order-by array once the call returns, and the result
         * struct is returned by value.
         */
        private fun execQuery(
            collectionName: String,
            writeTxn: CPointer<CWriteTransaction>?,
            query: String,
            queryArgsBytes: ByteArray?,
            orderByDefinitions: List<OrderByParam>,
            limit: Int,
            offset: Int,
            dittoHandle: CPointer<CDitto>
        ) = memScoped {
            ditto_collection_exec_query_str(
                dittoHandle,
                collectionName,
                writeTxn,
                query,
                queryArgsBytes?.toUnsignedDynamicArrayAllocCValue(),
                orderByDefinitions.toDynamicArray(memScope).readValue(),
                limit,
                offset.toUInt()
            )
        }
    }
}
