package live.ditto

/**
 * An event where the query has collections. This class provides the changes since the previous
 * event as well as the most recent collections.
 *
 * @property isInitial Whether this is a dispatch of the most up to date collections with no other events having been dispatched
 * @property collections The most recent collections for this query
 * @property oldCollections The previous collections for this query
 * @property insertions The indices inserted for this query
 * @property deletions The indices deleted for this query
 * @property updates The indices updated for this query
 * @property moves The indices moved for this query
 */
data class DittoCollectionsEvent(
    @JvmField val isInitial: Boolean,
    @JvmField val collections: List<DittoCollection>,
    @JvmField val oldCollections: List<DittoCollection>,
    @JvmField val insertions: List<Int>,
    @JvmField val deletions: List<Int>,
    @JvmField val updates: List<Int>,
    @JvmField val moves: List<DittoLiveQueryMove>
)
