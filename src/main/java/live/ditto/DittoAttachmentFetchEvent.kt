/*
 * Sealed hierarchy of attachment fetch events: progress byte counts, a completed attachment, or
 * deletion. Completed and Deleted hold their fetcher only weakly, so an event does not keep it
 * reachable.
 */
package live.ditto

import java.lang.ref.WeakReference

sealed class DittoAttachmentFetchEvent {

    abstract val type: DittoAttachmentFetchEventType

    class Progress(val downloadedBytes: Long, val totalBytes: Long): DittoAttachmentFetchEvent() {
        override val type = DittoAttachmentFetchEventType.Progress
    }

    class Completed(val attachment: DittoAttachment, internal val fetcher: WeakReference<DittoAttachmentFetcher>): DittoAttachmentFetchEvent() {
        override val type = DittoAttachmentFetchEventType.Completed
    }

    class Deleted(internal val fetcher: WeakReference<DittoAttachmentFetcher>): DittoAttachmentFetchEvent() {
        override val type = DittoAttachmentFetchEventType.Deleted
    }

    /**
     * Checking type before casting returns null for other kinds rather than throwing.
     */
    fun asCompleted() = if (type == DittoAttachmentFetchEventType.Completed) this as Completed else null

    fun asProgress() = if (type == DittoAttachmentFetchEventType.Progress) this as Progress else null

    fun asDeleted() = if (type == DittoAttachmentFetchEventType.Deleted) this as Deleted else null
}
