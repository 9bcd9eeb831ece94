package live.ditto

import dittoffi.LiveQueryAvailability

import live.ditto.internal.assert
import live.ditto.internal.ffi.DittoHandleWrapper

/**
 * Intermediates the selected collection and a cursor that's waiting for
 * more arguments. Expected usage:
 *
 *         ditto
 *                 .collection("dogs")
 *                 .find("isGoodBoy == true")
 *                 .sort("age", DOWN)
 *                 .limit(10)
 *                 .offset(10)
 *                 .exec()
 */
public class DittoPendingCursorOperation {
    public val collectionName: String
    public val query: String
    public val queryArgs: Map<String, Any?>?
    public var limit: Int = -1
    public var offset: Int = 0
    /**
     * Each sort call appends another key in call order. Repeated calls accumulate and never
     * replace earlier keys.
     */
    public var orderByDefinitions: MutableList<OrderByParam> = mutableListOf()
    private val dittoHandleWrapper: DittoHandleWrapper

    internal constructor(
        collectionName: String,
        query: String,
        queryArgs: Map<String, Any?>?,
        dittoHandleWrapper: DittoHandleWrapper,
    ) {
        this.collectionName = collectionName
        this.query = query
        this.queryArgs = queryArgs
        this.dittoHandleWrapper = dittoHandleWrapper
    }

    /**
     * Returns this operation with `limit` applied to the query.
     */
    public fun limit(limit: Int): DittoPendingCursorOperation {
        // Mutates and returns this same instance, so every chained call configures one shared
        // operation.
        this.limit = limit
        return this
    }

    /**
     * Returns this operation with `sort` applied to the query.
     */
    public fun sort(query: String, direction: DittoSortDirection): DittoPendingCursorOperation {
        val orderByDefinition = OrderByParam(query, direction)
        orderByDefinitions.add(orderByDefinition)
        return this
    }

    /**
     * Returns this operation with `offset` applied to the query.
     */
    public fun offset(offset: Int): DittoPendingCursorOperation {
        // Same in-place mutation as limit. The offset is read when a terminal call such as exec,
        // update or observeLocal runs.
        this.offset = offset
        return this
    }

    /**
     * Reads limit, offset and sort keys at call time, so configure them before subscribing.
     */
    public fun subscribe(): DittoSubscription =
        DittoSubscription(
            dittoHandleWrapper,
            buildQuery(),
            queryArgs = queryArgs,
            limit = limit,
            offset = offset,
            orderByDefinitions = orderByDefinitions,
            collectionName = collectionName,
        )

    /**
     * Executes the query and returns the matching documents.
     */
    public fun exec(): List<DittoDocument> =
        QueryOperator.exec(
            buildQuery(),
            queryArgs = queryArgs,
            collectionName = collectionName,
            orderByDefinitions = orderByDefinitions,
            limit = limit,
            offset = offset,
            dittoHandleWrapper = dittoHandleWrapper,
            writeTxn = null,
        )

    /**
     * Registers a local LiveQuery, without a subscription, that gives updates
     * to the eventHandler.
     *
     * @param eventHandler the handler that provides the result set corresponding to the query.
     *
     * @return the DittoLiveQuery that keeps the eventHandler informed of changes.
     */
    public fun observeLocal(
        eventHandler: (List<DittoDocument>, DittoLiveQueryEvent) -> Unit
    ): DittoLiveQuery =
        observe(null, availability = LiveQueryAvailability.Always) { documents, event, _ ->
            eventHandler(documents, event)
        }

    /**
     * Registers a local LiveQuery, without a subscription, that gives updates
     * to the eventHandler.
     *
     * @param eventHandler the handler that provides the result set corresponding to the query and a
     *                     signalNext closure to indicate when the next event should be emitted.
     *
     * @return the DittoLiveQuery that keeps the eventHandler informed of changes.
     */
    public fun observeLocalWithNextSignal(
        eventHandler:
            (
                documents: List<DittoDocument>, event: DittoLiveQueryEvent,
                signalNext: () -> Unit,
            ) -> Unit
    ): DittoLiveQuery =
        observe(null, availability = LiveQueryAvailability.WhenSignalled) { documents, event, signalNext ->
            assert(signalNext != null) { "Signal next closure should not be null" }
            // The `!!` throws even when the assert above is disabled. Under WhenSignalled the
            // handler is expected to always receive a signalNext closure.
            eventHandler(documents, event, signalNext!!)
        }

    /**
     * Java 8 compatible sibling to the main method.
     */
    public fun observeLocal(callback: DittoLiveQueryCallback): DittoLiveQuery =
        observeLocal { documents, event -> callback.update(documents, event) }

    /**
     * Java 8 compatible sibling to the main method.
     */
    public fun observeLocalWithNextSignal(callback: DittoLiveQueryWithNextSignalCallback): DittoLiveQuery =
        observeLocalWithNextSignal { documents, event, signalNext ->
            callback.update(documents, event, wrapSignalNext(signalNext))
        }

    /**
     * Mutates the documents matched by the query inside a write transaction.
     *
     * @param closure the closure that mutates each item of the resulting document set.
     * @return a map containing the results of updating each document keyed by the document's id.
     */
    public fun update(closure: (List<DittoMutableDocument>) -> Unit): Map<DittoDocumentId, List<DittoUpdateResult>> {
        // Assigned inside the commit closure. If commit returns without invoking it, the empty map
        // is returned.
        var results: Map<DittoDocumentId, List<DittoUpdateResult>> = emptyMap()
        // The unwrapped handle is used for the whole transaction, so the commit runs inside this
        // block rather than after it.
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            commit({ writeTxn ->
                results = QueryOperator.update(
                    query,
                    queryArgs = queryArgs,
                    collectionName = collectionName,
                    orderByDefinitions = orderByDefinitions,
                    limit = limit,
                    offset = offset,
                    dittoHandle = dittoHandle,
                    writeTxn = writeTxn,
                    closure = closure
                )
            }, dittoHandle)
        }
        // Holds whatever the transaction closure last assigned, or the empty map.
        return results
    }

    /**
     * Java 8 compatible sibling to the main method.
     */
    public fun update(updater: DittoMutableDocumentsUpdater): Map<DittoDocumentId, List<DittoUpdateResult>> =
        this.update { docs -> updater.update(docs) }

    /**
     * Removes the documents matched by the query.
     */
    public fun remove(): List<DittoDocumentId> {
        // Stays empty if the commit closure never runs.
        var removedIds: List<DittoDocumentId> = emptyList()
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            commit({ writeTxn ->
                removedIds = QueryOperator.remove(
                    query,
                    queryArgs = queryArgs,
                    collectionName = collectionName,
                    orderByDefinitions = orderByDefinitions,
                    limit = limit,
                    offset = offset,
                    dittoHandle = dittoHandle,
                    writeTxn = writeTxn,
                )
            }, dittoHandle)
        }
        return removedIds
    }

    /**
     * Evicts documents directly from the underlying storage.
     */
    public fun evict(): List<DittoDocumentId> {
        // Same capture pattern as remove. The ids come from the evict call inside the write
        // transaction.
        var evictedIds: List<DittoDocumentId> = emptyList()
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            commit({ writeTxn ->
                evictedIds = QueryOperator.evict(
                    query,
                    queryArgs = queryArgs,
                    collectionName = collectionName,
                    orderByDefinitions = orderByDefinitions,
                    limit = limit,
                    offset = offset,
                    dittoHandle = dittoHandle,
                    writeTxn = writeTxn,
                )
            }, dittoHandle)
        }
        return evictedIds
    }

    /**
     * Local observers pass a null subscription, so no subscription is created for them. The
     * availability value controls whether events wait for signalNext.
     */
    private fun observe(
        subscription: DittoSubscription?,
        availability: LiveQueryAvailability,
        eventHandler:
            (
                documents: List<DittoDocument>, event: DittoLiveQueryEvent,
                signalNext: (() -> Unit)?,
            ) -> Unit,
    ): DittoLiveQuery =
        DittoLiveQuery(
            buildQuery(),
            queryArgs,
            collectionName,
            orderByDefinitions,
            limit,
            offset,
            availability,
            subscription,
            dittoHandleWrapper,
            eventHandler,
        )

    /**
     * Returns the query text unchanged. Limit, offset and ordering travel as separate arguments
     * and are never merged into the string.
     */
    private fun buildQuery(): String = query
}
