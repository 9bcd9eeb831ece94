package live.ditto

/**
 * [DittoAttachmentFetchEventType] defines the different types of events that can be triggered when
 * fetching a [DittoAttachment].
 */
enum class DittoAttachmentFetchEventType {
    /**
     * One value per subclass of [DittoAttachmentFetchEvent], exposed through its type.
     */
    Completed,
    Progress,
    Deleted,
}
