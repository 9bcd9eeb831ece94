package live.ditto

import dittoffi.LiveQueryAvailability
import live.ditto.internal.ffi.DittoHandleWrapper
import java.io.Closeable

/**
 * Public wrapper that builds one InternalLiveQuery from the constructor arguments and delegates
 * every getter and close to it.
 */
class DittoLiveQuery internal constructor(
    query: String,
    queryArgs: Map<String, Any?>?,
    collectionName: String,
    orderByDefinitions: List<OrderByParam>,
    limit: Int,
    offset: Int,
    availability: LiveQueryAvailability,
    subscription: DittoSubscription?,
    dittoHandleWrapper: DittoHandleWrapper,
    lqHandler: (List<DittoDocument>, DittoLiveQueryEvent, (() -> Unit)?) -> Unit
) : Closeable {
    private val internalLiveQuery = InternalLiveQuery(
        query = query,
        queryArgs = queryArgs,
        collectionName = collectionName,
        orderByDefinitions = orderByDefinitions,
        limit = limit,
        offset = offset,
        availability = availability,
        subscription = subscription,
        dittoHandleWrapper = dittoHandleWrapper,
        lqHandler = lqHandler
    )

    /** @return The Ditto SQL string used by this [DittoLiveQuery] instance  */
    fun getQuery(): String = internalLiveQuery.query

    /** @return The name of the Ditto Collection on which this [DittoLiveQuery] operates  */
    fun getCollectionName(): String = internalLiveQuery.collectionName

    /** @return The Query's limit value  */
    fun getLimit(): Int = internalLiveQuery.limit

    /** @return The Query's offset value  */
    fun getOffset(): Int = internalLiveQuery.offset

    /**
     * Close the [DittoLiveQuery]. The handler will no longer receive it's relevant callback.
     */
    override fun close() {
        // Shutting down the query is left entirely to InternalLiveQuery.
        internalLiveQuery.close()
    }

    /**
     * Kept as an alias so older callers keep working; it behaves exactly like close().
     */
    @Deprecated(message = "Use the new close() method", replaceWith = ReplaceWith("close()"))
    fun stop() = this.close()

    companion object {
        private const val TAG = "DittoLiveQuery"
    }

    /**
     * An instance that is never closed explicitly is closed when collected, so close can run twice
     * if the caller also closed it.
     */
    protected fun finalize() {
        close()
    }
}
