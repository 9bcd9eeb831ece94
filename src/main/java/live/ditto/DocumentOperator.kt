/*
 * Fetches, evicts, removes or updates one document in a named collection by its ID, calling the
 * native store through the handle wrapper. Each operation unwraps the Ditto handle with
 * withUnwrapped, tagged with the calling method's name, and passes the caller's write transaction
 * to the native call. Only exec accepts a null transaction, and then getDocumentPtr performs the
 * lookup inside a read transaction. update fetches the document, lets the caller's closure change
 * it, and then writes the same native pointer back.
 */
package live.ditto

import dittoffi.ditto_collection_evict
import dittoffi.ditto_collection_remove
import dittoffi.ditto_collection_update
import dittoffi.jvm.CWriteTransaction
import dittoffi.memScoped
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.useContents
import live.ditto.internal.getMethodName
import live.ditto.internal.ffi.DittoHandleWrapper

internal class DocumentOperator {
    internal companion object {
        fun exec(
            docID: DittoDocumentId,
            collectionName: String,
            dittoHandleWrapper: DittoHandleWrapper,
            writeTxn: CPointer<CWriteTransaction>?,
        ): DittoDocument? {
            // Null comes back whenever getDocumentPtr did not capture a document, including when
            // it swallowed a backend store error.
            val docPtr = dittoHandleWrapper.withUnwrapped(getMethodName()) { dittoHandle ->
                getDocumentPtr(
                    docID = docID,
                    collectionName = collectionName,
                    dittoHandle = dittoHandle,
                    writeTxn = writeTxn,
                )
            }
            return docPtr?.let {
                DittoDocument(it)
            }
        }

        fun evict(
            docID: DittoDocumentId,
            collectionName: String,
            dittoHandleWrapper: DittoHandleWrapper,
            writeTxn: CPointer<CWriteTransaction>,
        ): Boolean = wrapLMDBResult {
            // The native result carries a status code and a boolean, and the pair is handed to
            // wrapLMDBResult to produce the returned Boolean.
            dittoHandleWrapper.withUnwrapped(getMethodName()) { dittoHandle ->
                memScoped {
                    // memScoped keeps the native copy of the ID bytes alive only for the duration
                    // of this call.
                    ditto_collection_evict(
                        dittoHandle,
                        collectionName,
                        writeTxn,
                        docID.idBytes.toUnsignedDynamicArrayAllocCValue(),
                    )
                }
            }.useContents { status_code to bool_value }
        }

        fun remove(
            docID: DittoDocumentId,
            collectionName: String,
            dittoHandleWrapper: DittoHandleWrapper,
            writeTxn: CPointer<CWriteTransaction>,
        ): Boolean = wrapLMDBResult {
            // This follows the same steps as evict, and only the native function called differs.
            dittoHandleWrapper.withUnwrapped(getMethodName()) { dittoHandle ->
                memScoped {
                    ditto_collection_remove(
                        dittoHandle,
                        collectionName,
                        writeTxn,
                        docID.idBytes.toUnsignedDynamicArrayAllocCValue(),
                    )
                }
            }.useContents { status_code to bool_value }
        }

        fun update(
            docID: DittoDocumentId,
            collectionName: String,
            dittoHandleWrapper: DittoHandleWrapper,
            writeTxn: CPointer<CWriteTransaction>,
            closure: (DittoMutableDocument?) -> Unit,
        ): List<DittoUpdateResult> {
            return dittoHandleWrapper.withUnwrapped(getMethodName()) {
                val docPtr = getDocumentPtr(
                    docID = docID,
                    collectionName = collectionName,
                    dittoHandle = it,
                    writeTxn = writeTxn,
                )

                // On a missing document the closure still runs and receives null, then
                // DocumentNotFound is thrown, so nothing is written and no results are returned.
                if (docPtr == null) {
                    closure(null)
                    throw DittoError.StoreError(DittoError.StoreErrorReason.DocumentNotFound)
                }

                val doc = DittoMutableDocument(docPtr)
                // The closure's edits must happen before ditto_collection_update writes docPtr
                // back within writeTxn, because calling the closure afterwards would persist the
                // unchanged document.
                closure(doc)
                wrapLMDB {
                    ditto_collection_update(
                        dittoHandle = it,
                        collection_name_ptr = collectionName,
                        write_txn_ptr = writeTxn,
                        doc_ptr = docPtr,
                    )
                }
                // The results gathered on the mutable document during the closure become the
                // return value of withUnwrapped.
                doc.results
            }
        }
    }
}
