package live.ditto

import dittoffi.AttachmentFileOperation
import dittoffi.CAttachment
import dittoffi.ditto_collection_insert_value
import dittoffi.ditto_error_message
import dittoffi.ditto_new_attachment_from_file
import dittoffi.jvm.CWriteTransaction
import dittoffi.memScoped
import java.io.InputStream
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.alloc
import kotlinx.cinterop.ptr
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import live.ditto.internal.createTemporaryFile
import live.ditto.internal.getPath
import live.ditto.internal.writeConsumingStream
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.encodeValueAsCBOR
import live.ditto.serialization.validateStringKeyMap

class DittoCollection internal constructor(
    /**
     * A string uniquely identifying this collection.
     */
    @JvmField val name: String,
    /**
     * Reference to the Ditto FFI wrapper.
     */
    private val dittoHandleWrapper: DittoHandleWrapper
) {
    /**
     * Update or insert the specified [value] into the collection.
     *
     * @throws DittoError if [value] is not a map with string keys or cannot be encoded.
     */
    @Throws(DittoError::class)
    @JvmOverloads
    fun <T : Any> upsert(value: T, writeStrategy: DittoWriteStrategy = DittoWriteStrategy.Merge, hint: String? = null): DittoDocumentId {
        // Passing no write transaction keeps the public overload independent of any caller-held
        // transaction.
        return upsert(value, null, writeStrategy, hint)
    }

    /**
     * Returns a [DittoPendingIdSpecificOperation] targeting the document with the given [id].
     */
    fun findById(id: DittoDocumentId): DittoPendingIdSpecificOperation {
        return DittoPendingIdSpecificOperation(name, id, dittoHandleWrapper)
    }

    /**
     * Returns a [DittoPendingIdSpecificOperation] targeting the document with the given [id].
     */
    fun findById(id: Any): DittoPendingIdSpecificOperation {
        return findById(DittoDocumentId(id))
    }

    /**
     * Starts a query for documents in this collection by initialising a [DittoPendingCursorOperation] with the given
     * [query]. The query is not yet executed by this call.
     */
    fun find(query: String): DittoPendingCursorOperation {
        return DittoPendingCursorOperation(name, query, null, dittoHandleWrapper)
    }

    /**
     * Starts a query for documents in this collection similar to [find], but with arguments
     * provided in [queryArgs].
     */
    fun find(query: String, queryArgs: Map<String, Any>): DittoPendingCursorOperation {
        return DittoPendingCursorOperation(name, query, queryArgs, dittoHandleWrapper)
    }

    /**
     * Equivalent to `find("true")`.
     */
    fun findAll(): DittoPendingCursorOperation {
        // The query "true" matches every document in the collection.
        return find("true")
    }

    /**
     * Creates a new attachment by copying the file at [path].
     *
     * @param metadata Additional metadata stored with the attachment.
     *
     * @return The attachment, or null if it could not be created.
     */
    @Deprecated("Moved to store.newAttachment.", ReplaceWith("store.newAttachment"))
    @JvmOverloads
    fun newAttachment(
        path: String,
        metadata: Map<String, String> = emptyMap()
    ): DittoAttachment? {
        // Copy leaves the caller's file at path in place.
        return newAttachment(path, AttachmentFileOperation.Copy, metadata)
    }

    /**
     * Creates a new attachment from the data [inputStream]. The stream is written to a temporary
     * file which is then moved into the attachment store.
     *
     * @param metadata Additional metadata stored with the attachment.
     *
     * @return The attachment, or null if it could not be created.
     */
    @Deprecated("Moved to store.newAttachment.")
    @JvmOverloads
    fun newAttachment(inputStream: InputStream, metadata: Map<String, String> = emptyMap()): DittoAttachment? {
        // The stream is fully consumed into a file owned here. That lets the file be moved, not
        // copied, into the attachment store.
        val tempFile = createTemporaryFile("ditto_temp_attachment", null)
        try {
            tempFile.writeConsumingStream(inputStream)
            return newAttachment(getPath(tempFile), AttachmentFileOperation.Move, metadata)
        } finally {
            // A moved file is gone already; after a failure this removes the temporary file.
            tempFile.delete()
        }
    }

    /**
     * Fetches the attachment identified by [token], reporting progress to [onFetchEvent].
     */
    @Deprecated("Moved to store.fetchAttachment.")
    fun fetchAttachment(
        token: DittoAttachmentToken,
        onFetchEvent: (DittoAttachmentFetchEvent) -> Unit
    ): DittoAttachmentFetcher {
        return DittoAttachmentFetcher(dittoHandleWrapper, token, onFetchEvent = onFetchEvent)
    }

    /**
     * Fetches the attachment identified by [token], reporting progress to
     * [fetchEventHandler]'s [DittoAttachmentFetchEventHandler.onFetchEvent].
     */
    @Deprecated("Moved to store.fetchAttachment.")
    fun fetchAttachment(
        token: DittoAttachmentToken,
        fetchEventHandler: DittoAttachmentFetchEventHandler
    ): DittoAttachmentFetcher {
        // Adapts the handler interface to the lambda form taken by DittoAttachmentFetcher.
        return DittoAttachmentFetcher(dittoHandleWrapper, token) {
            fetchEventHandler.onFetchEvent(it)
        }
    }

    /**
     * Every value goes through three checks: it must be a Map, it must have only String keys, and
     * it must encode. Each failure throws StoreError with FailedToEncodeValue.
     */
    internal fun <T : Any> upsert(value: T, writeTxn: CPointer<CWriteTransaction>?, writeStrategy: DittoWriteStrategy, hint: String? = null): DittoDocumentId {
        // Builds the hint passed to the FFI call. For collection "cars" and hint "bulk", this
        // gives "upsert to collection 'cars'. bulk"; with no hint it is "upsert to collection
        // 'cars'.".
        val completeHint = "upsert to collection '$name'.${if (hint != null) " $hint" else ""}"

        if (value is Map<*, *>) {
            // Keys are checked before the cast because the cast is unchecked. Type erasure means
            // it cannot verify key types at runtime.
            if (validateStringKeyMap(value)) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val cborData = encodeValueAsCBOR(
                        value as Map<String, Any?>,
                        NullableValueMapSerializer
                    )

                    val idBytes = wrapLMDBResult({
                        // Native memory for the CBOR array lives only inside this scope. The id
                        // must therefore be copied out before the scope ends.
                        memScoped {
                            dittoHandleWrapper.withUnwrapped { dittoHandle ->
                                val writeResult = ditto_collection_insert_value(
                                    dittoHandle,
                                    this@DittoCollection.name,
                                    toUnsignedDynamicArrayAllocCValue(cborData),
                                    writeStrategy.asWriteStrategyRs(),
                                    completeHint,
                                    writeTxn
                                )

                                // The struct contents can only be read inside useContents. This
                                // block returns the status code paired with the id bytes, and that
                                // pair is what wrapLMDBResult receives.
                                writeResult.useContents {
                                    println("ditto_collection_insert_value[1] = ${this.status_code}, id { ptr = ${this.id.array}, size = ${this.id.size} }")
                                    status_code to id.toByteArray()
                                }
                            }
                        }
                    })
                    return DittoDocumentId(idBytes)
                } catch (e: ClassCastException) {
                    throw DittoError.StoreError(DittoError.StoreErrorReason.FailedToEncodeValue(value, "'value' cannot be cast to Map<String, Any?>"))
                }
            } else {
                throw DittoError.StoreError(DittoError.StoreErrorReason.FailedToEncodeValue(value, "'value' Map does not have String keys"))
            }
        } else {
            throw DittoError.StoreError(DittoError.StoreErrorReason.FailedToEncodeValue(value, "'value' is not a Map"))
        }
    }

    private fun newAttachment(path: String, fileOperation: AttachmentFileOperation, metadata: Map<String, String> = emptyMap()): DittoAttachment? {
        return memScoped {
            // The struct is freed when memScoped exits. Its fields are therefore read into the
            // DittoAttachment before returning.
            val ffiAttachmentInstance = alloc<CAttachment>()
            val returnStatus = dittoHandleWrapper.withUnwrapped { dittoHandle ->
                ditto_new_attachment_from_file(
                    dittoHandle,
                    path,
                    fileOperation,
                    ffiAttachmentInstance.ptr
                )
            }

            // Zero is the only success status. Any other status is logged and yields null instead
            // of throwing.
            if (returnStatus == 0u) {
                DittoAttachment(
                    ffiAttachmentInstance.id.toUByteArray(),
                    ffiAttachmentInstance.len_s,
                    metadata,
                    ffiAttachmentInstance.handle,
                    dittoHandleWrapper
                )
            } else {
                // If the FFI has no error message, the string template inserts the text "null".
                val message = "Failed to create attachment: ${ditto_error_message()?.toKString()}."

                DittoLog.e(TAG, message)
                null
            }
        }
    }

    companion object {
        private const val TAG = "DittoCollection"
    }
}
