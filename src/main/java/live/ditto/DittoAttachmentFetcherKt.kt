/*
 * Routes native fetch callbacks to InternalAttachmentFetcher. Each function wraps the receiver
 * pointer in StableRef, casts what get returns and forwards the completed, progress or deleted
 * call.
 */
package live.ditto

import dittoffi.StableRef
import dittoffi.jvm.AttachmentHandle
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.ExperimentalForeignApi

@OptIn(ExperimentalForeignApi::class)
internal fun internalAttachmentFetcherCompletedEventHandler(
    receiver: CPointer<out CPointed>?,
    attachmentHandle: CPointer<AttachmentHandle>,
) {
    // A null receiver throws NullPointerException before any handler runs, and an object of
    // another type fails the cast with ClassCastException.
    val stableRef = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
    (stableRef.get() as InternalAttachmentFetcher).completedEventHandler(attachmentHandle)
}

@OptIn(ExperimentalForeignApi::class)
internal fun internalAttachmentFetcherProgressEventHandler(
    receiver: CPointer<out CPointed>?,
    downloadedBytes: ULong,
    totalBytes: ULong,
) {
    // The unsigned counts become BigInteger, which holds the full ULong range that Long cannot.
    val stableRef = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
    (stableRef.get() as InternalAttachmentFetcher)
        .progressEventHandler(downloadedBytes.toBigInteger(), totalBytes.toBigInteger())
}

@OptIn(ExperimentalForeignApi::class)
internal fun internalAttachmentFetcherDeletedEventHandler(receiver: CPointer<out CPointed>?) {
    val stableRef = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
    (stableRef.get() as InternalAttachmentFetcher).deletedEventHandler()
}
