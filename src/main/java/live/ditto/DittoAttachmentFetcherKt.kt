package live.ditto

@OptIn(kotlinx.cinterop.ExperimentalForeignApi::class)
internal fun internalAttachmentFetcherCompletedEventHandler(
    receiver: kotlinx.cinterop.CPointer<out kotlinx.cinterop.CPointed>?,
    attachmentHandle: kotlinx.cinterop.CPointer<dittoffi.jvm.AttachmentHandle>,
) {
    // The receiver wraps the InternalAttachmentFetcher these callbacks forward to; without it
    // there is nothing to call.
    val stableRef = dittoffi.StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
    (stableRef.`get`() as live.ditto.InternalAttachmentFetcher).completedEventHandler(attachmentHandle)
}

/**
 * Byte counts arrive unsigned and are passed on as BigInteger, so 2^64 - 1 stays positive rather
 * than becoming -1 as a Long.
 */
@OptIn(kotlinx.cinterop.ExperimentalForeignApi::class)
internal fun internalAttachmentFetcherProgressEventHandler(
    receiver: kotlinx.cinterop.CPointer<out kotlinx.cinterop.CPointed>?,
    downloadedBytes: kotlin.ULong,
    totalBytes: kotlin.ULong,
) {
    val stableRef = dittoffi.StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
    (stableRef.`get`() as live.ditto.InternalAttachmentFetcher)
        .progressEventHandler(downloadedBytes.toBigInteger(), totalBytes.toBigInteger())
}

@OptIn(kotlinx.cinterop.ExperimentalForeignApi::class)
internal fun internalAttachmentFetcherDeletedEventHandler(receiver: kotlinx.cinterop.CPointer<out kotlinx.cinterop.CPointed>?) {
    val stableRef = dittoffi.StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
    (stableRef.`get`() as live.ditto.InternalAttachmentFetcher).deletedEventHandler()
}
