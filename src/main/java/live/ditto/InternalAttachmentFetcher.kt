/*
 * Starts a native attachment resolve while it is being constructed, registering its
 * ArcStableReference as the callback context together with retain, release and completed, progress
 * and deleted handlers. The returned status either stores a cancel token or makes the constructor
 * throw a StoreError. Native events reach the three handler methods, and each one builds a
 * DittoAttachmentFetchEvent and hands it to onFetchEvent on a background coroutine, inside the
 * handle wrapper's ifNonNull. Under a lock, close uses the stored cancel token to cancel the
 * resolve at most once.
 */
package live.ditto

import dittoffi.CancelTokenResult
import dittoffi.ditto_cancel_resolve_attachment
import dittoffi.ditto_resolve_attachment
import dittoffi.jvm.AttachmentHandle
import dittoffi.jvm.CDitto
import dittoffi.memScoped

import java.io.Closeable
import java.lang.ref.WeakReference
import java.math.BigInteger

import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.useContents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.ArcStableReference
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.arcStableReferenceOwnerRelease_cptr
import live.ditto.internal.ffi.arcStableReferenceOwnerRetain_cptr

/**
 * Class responsible for keeping track of attachment fetch events delivered over the FFI.
 * Additionally, provide a _best attempt_ to cancel the created fetcher when it is closed.
 */
@OptIn(ExperimentalForeignApi::class)
internal class InternalAttachmentFetcher(
    private val dittoHandleWrapper: DittoHandleWrapper,
    private val token: DittoAttachmentToken,
    private val fetcher: WeakReference<DittoAttachmentFetcher>,
    private val onFetchEvent: (event: DittoAttachmentFetchEvent) -> Unit,
) : Closeable, ArcStableReference.Owner {
    /**
     * Holds the sentinel until init stores the token from a successful resolve, and close cancels
     * only when a real token has been stored.
     */
    private var cancelToken: ULong = CANCEL_TOKEN_NOT_ASSIGNED
    /**
     * Guarded by syncLock, so calls to close after the first do nothing.
     */
    private var isClosed: Boolean = false
    /**
     * With a SupervisorJob, one failing event callback does not cancel the scope, so later events
     * are still delivered.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Passed to native code as the callback context that links native events back to this object.
     */
    override val arcStableReference = ArcStableReference(this)

    private val syncLock = MutexLock()

    companion object {
        private const val TAG = "DittoAttachmentFetcher"
        // A token equal to this value would be treated as unassigned, and close would not cancel
        // it.
        private const val CANCEL_TOKEN_NOT_ASSIGNED: ULong = ULong.MAX_VALUE
    }

    init {
        // Because resolution runs during construction, a failed resolve throws out of the
        // constructor and no fetcher is returned.
        val result = dittoHandleWrapper.withUnwrapped("DittoAttachmentFetcher.init") { dittoHandle ->
            resolveAttachment(dittoHandle, token.idBytes.toByteArray())
        }
        result.useContents {
            // Only status 0 stores a cancel token. Every other status throws, and statuses not
            // listed are reported as fetch failures that include the native error message.
            when {
                (status_code == 0.toUInt()) -> {
                    cancelToken = cancel_token
                }
                (status_code == 2.toUInt()) -> {
                    // Failed, InvalidAttachmentToken
                    throw DittoError.StoreError(
                        DittoError.StoreErrorReason.AttachmentTokenInvalid("Attachment token invalid.")
                    )
                }
                (status_code == 3.toUInt()) -> {
                    // Failed, AttachmentNotFound
                    throw DittoError.StoreError(
                        DittoError.StoreErrorReason.AttachmentNotFound("Attachment not found.")
                    )
                }
                else -> {
                    // Failed, FailedToFetchAttachment
                    val msg = getErrorMessage()
                    // When no native message is set, msg is null and shows up as the text null in
                    // the message.
                    throw DittoError.StoreError(
                        DittoError.StoreErrorReason.FailedToFetchAttachment("Failed to fetch attachment: $msg.")
                    )
                }
            }
        }
    }

    private fun resolveAttachment(dittoHandle: CPointer<CDitto>, idBytes: ByteArray): CValue<CancelTokenResult> {
        // Holds an extra reference for the length of the native call, so the object stays alive
        // while the native side can take its own reference through the retain function.
        val reference = arcStableReference.retain()

        return try {
            memScoped {
                ditto_resolve_attachment(
                    dittoHandle,
                    idBytes.toUnsignedDynamicArrayAllocCValue(),
                    data = reference.asCPointer(),
                    arcStableReferenceOwnerRetain_cptr,
                    arcStableReferenceOwnerRelease_cptr,
                    internalAttachmentFetcherCompletedEventHandler_cptr,
                    internalAttachmentFetcherProgressEventHandler_cptr,
                    internalAttachmentFetcherDeletedEventHandler_cptr,
                )
            }
        } finally {
            // Drops the temporary reference whether or not the call throws, balancing the retain
            // above.
            arcStableReference.release()
        }
    }

    /**
     * BigInteger.toLong keeps only the low 64 bits, so counts beyond the Long range would not
     * convert faithfully.
     */
    internal fun progressEventHandler(downloadedBytes: BigInteger, totalBytes: BigInteger) {
        val event = DittoAttachmentFetchEvent.Progress(
            downloadedBytes = downloadedBytes.toLong(),
            totalBytes = totalBytes.toLong(),
        )
        // The callback runs on a Default-dispatcher coroutine, not inside the native callback, and
        // separately launched events have no guaranteed order.
        coroutineScope.launch {
            dittoHandleWrapper.ifNonNull {
                onFetchEvent.invoke(event)
            }
        }
    }

    internal fun completedEventHandler(attachmentHandle: CPointer<AttachmentHandle>) {
        // The event keeps the fetcher only through the WeakReference, so delivering it does not
        // keep the fetcher alive.
        val attachment = DittoAttachment(token, attachmentHandle, dittoHandleWrapper)
        val event = DittoAttachmentFetchEvent.Completed(
            attachment = attachment,
            fetcher = fetcher,
        )
        coroutineScope.launch {
            dittoHandleWrapper.ifNonNull {
                onFetchEvent.invoke(event)
            }
        }
    }

    internal fun deletedEventHandler() {
        val event = DittoAttachmentFetchEvent.Deleted(fetcher)
        coroutineScope.launch {
            dittoHandleWrapper.ifNonNull {
                onFetchEvent.invoke(event)
            }
        }
    }

    override fun close() {
        syncLock.withLock {
            if (!isClosed && (cancelToken != CANCEL_TOKEN_NOT_ASSIGNED)) {
                // Set before the native call, so a cancel that fails is not retried by a later
                // close.
                isClosed = true
                dittoHandleWrapper.ifNonNull { dittoHandle ->
                    val result = memScoped {
                        ditto_cancel_resolve_attachment(
                            dittoHandle,
                            token.idBytes.toDynamicArrayAllocCValue(),
                            cancelToken
                        )
                    }
                    // A nonzero result is only logged, and close does not throw.
                    if (result != 0) {
                        DittoLog.w(TAG, "Failed to clean up attachment fetcher.")
                    }
                }
            }
        }
    }
}
