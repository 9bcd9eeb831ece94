/*
 * Looks up a native document pointer by ID in a named collection. When a write transaction is
 * given, the lookup runs inside it; otherwise read supplies a read transaction and the lookup runs
 * within its callback. Both paths go through performGetDocumentPtr, which keeps the pointer only
 * on status code zero. It also turns a backend store error into a null result and rethrows every
 * other store error.
 */
package live.ditto

import dittoffi.DocumentResult
import dittoffi.MemScope
import dittoffi.ditto_collection_get
import dittoffi.ditto_collection_get_with_write_transaction
import dittoffi.jvm.CDitto
import dittoffi.jvm.CDocument
import dittoffi.jvm.CWriteTransaction
import dittoffi.memScoped
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.useContents

internal fun getDocumentPtr(
    docID: DittoDocumentId,
    collectionName: String,
    dittoHandle: CPointer<CDitto>,
    writeTxn: CPointer<CWriteTransaction>?,
): CPointer<CDocument>? {
    // This is assigned only inside performGetDocumentPtr and stays null on any non-zero status.
    var docPtr: CPointer<CDocument>? = null

    fun performGetDocumentPtr(getCollection: MemScope.() -> CValue<DocumentResult>) {
        try {
            wrapLMDB {
                memScoped {
                    getCollection().useContents {
                        // The status code is still returned after the check so that wrapLMDB can
                        // evaluate it.
                        if (status_code == 0) {
                            docPtr = document
                        }
                        status_code
                    }
                }
            }
        } catch (e: DittoError.StoreError) {
            if (e.reason is DittoError.StoreErrorReason.BackendError) {
                // A backend error leaves docPtr as null
                return
            } else {
                // Store errors with any reason other than BackendError propagate to the caller
                // unchanged.
                throw e
            }
        }
    }

    if (writeTxn != null) {
        performGetDocumentPtr {
            ditto_collection_get_with_write_transaction(
                dittoHandle = dittoHandle,
                collection_name_ptr = collectionName,
                doc_id_ptr = docID.idBytes.toUnsignedDynamicArrayAllocCValue(),
                write_txn_ptr = writeTxn,
            )
        }
    } else {
        // The read transaction is only available inside this callback, so the native get call has
        // to run there.
        read(
            { readTxn ->
                performGetDocumentPtr {
                    ditto_collection_get(
                        dittoHandle = dittoHandle,
                        collection_name_ptr = collectionName,
                        doc_id_ptr = docID.idBytes.toUnsignedDynamicArrayAllocCValue(),
                        read_txn_ptr = readTxn,
                    )
                }
            },
            dittoHandle,
        )
    }

    return docPtr
}
