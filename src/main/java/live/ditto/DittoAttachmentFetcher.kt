package live.ditto

import java.io.Closeable
import java.lang.ref.WeakReference

import live.ditto.internal.ffi.DittoHandleWrapper

/**
 * An object that facilitates the retrieval of attachments by allowing registration of an event handler, to be notified of progress updates when downloading an attachment.
 *
 * A [DittoAttachmentFetcher] is used to retrieve a [DittoAttachment] from a remote peer.
 */
class DittoAttachmentFetcher internal constructor(
    dittoHandleWrapper: DittoHandleWrapper,
    token: DittoAttachmentToken,
    val store: WeakReference<DittoStore> = WeakReference<DittoStore>(null),
    onFetchEvent: (DittoAttachmentFetchEvent) -> Unit)
: Closeable {

    /**
     * Only a weak reference back is passed, so the internal fetcher cannot keep this fetcher from
     * being finalized.
     */
    private var internalAttachmentFetcher: InternalAttachmentFetcher? = InternalAttachmentFetcher(dittoHandleWrapper, token, WeakReference(this), onFetchEvent)

    protected fun finalize() {
        close()
    }

    override fun close() {
        if (internalAttachmentFetcher == null) return
        store.get()?.let {
            it.finalizeAttachmentFetcher(this, needsClose = false)
            // Cleared after notifying the store, so a repeated close, such as from finalize,
            // notifies it once.
            store.clear()
        }
        internalAttachmentFetcher?.close()
    }
}
