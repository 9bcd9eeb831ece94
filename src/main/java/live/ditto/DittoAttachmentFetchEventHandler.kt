package live.ditto

/**
 * [DittoAttachmentFetchEventHandler] allows you to handle attachment fetch events.
 */
interface DittoAttachmentFetchEventHandler {
    /**
     * Receives each progress, completion or deletion event of a fetch.
     */
    fun onFetchEvent(event: DittoAttachmentFetchEvent)
}
