/*
 * Builds a query over one collection inside a write transaction and runs it as a read, update,
 * remove or evict against the transaction's native pointer. The limit, sort and offset setters
 * change this object and return it, so they must be called before exec, update, remove or evict to
 * take effect. Each of those four passes the current query, arguments, order definitions, limit
 * and offset to QueryOperator. The update, remove and evict calls also add one entry per affected
 * document to the parent transaction's results list.
 */
package live.ditto

import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.CPointer
import live.ditto.internal.ffi.DittoHandle

public class DittoWriteTransactionPendingCursorOperation internal constructor(
    public val collectionName: String,
    public val query: String,
    public val queryArgs: Map<String, Any?>?,
    private val baseTransaction: DittoWriteTransaction,
) {

    private val TAG = "DittoWriteTransactionPendingSpecificOperation"

    public val writeTxn: CPointer<CWriteTransaction>
        get() = baseTransaction.writeTxn

    /**
     * Starts at -1 and is passed as is to QueryOperator, like offset, which starts at 0.
     */
    public var limit: Int = -1

    public var orderByDefinitions: MutableList<OrderByParam> = mutableListOf()

    public var offset: Int = 0

    public fun limit(limit: Int): DittoWriteTransactionPendingCursorOperation = apply { this.limit = limit }

    /**
     * Each call appends another order definition, so keys keep the order of the calls and later
     * calls add to the earlier ones rather than replacing them.
     */
    public fun sort(
        query: String,
        direction: DittoSortDirection,
    ): DittoWriteTransactionPendingCursorOperation = apply {
        val orderByDefinition = OrderByParam(query, direction)
        orderByDefinitions.add(orderByDefinition)
    }

    public fun offset(offset: Int): DittoWriteTransactionPendingCursorOperation = apply { this.offset = offset }

    /**
     * Only reads: it hands QueryOperator the handle wrapper itself and records nothing in the
     * transaction's results.
     */
    public fun exec(): List<DittoDocument> {
        return QueryOperator.exec(
            query,
            queryArgs,
            collectionName,
            orderByDefinitions,
            limit,
            offset,
            baseTransaction.dittoHandleWrapper,
            writeTxn,
        )
    }

    public fun update(closure: (List<DittoMutableDocument>) -> Unit): Map<DittoDocumentId, List<DittoUpdateResult>> {
        val results = baseTransaction.dittoHandleWrapper.withUnwrapped { dittoHandle ->
            QueryOperator.update(
                query,
                queryArgs,
                collectionName,
                orderByDefinitions,
                limit,
                offset,
                dittoHandle,
                writeTxn,
                closure,
            )
        }
        // One Updated entry is added for each document id key in the returned map, whatever its
        // list of changes holds, even an empty one.
        results.forEach { (docId, _) ->
            baseTransaction.results.add(DittoWriteTransactionResult.Updated(docId, collectionName))
        }
        return results
    }

    public fun update(updater: DittoMutableDocumentsUpdater): Map<DittoDocumentId, List<DittoUpdateResult>> {
        return update(updater::update)
    }

    public fun remove(): List<DittoDocumentId> {
        val removedIds = baseTransaction.dittoHandleWrapper.withUnwrapped { dittoHandle ->
            QueryOperator.remove(
                query,
                queryArgs,
                collectionName,
                orderByDefinitions,
                limit,
                offset,
                dittoHandle,
                writeTxn,
            )
        }

        // Records a Removed entry for each returned id, in the order QueryOperator returned them.
        removedIds.forEach { removed ->
            baseTransaction.results.add(DittoWriteTransactionResult.Removed(removed, collectionName))
        }

        return removedIds
    }

    public fun evict(): List<DittoDocumentId> {
        val evictedIds = baseTransaction.dittoHandleWrapper.withUnwrapped { dittoHandle ->
            QueryOperator.evict(
                query,
                queryArgs,
                collectionName,
                orderByDefinitions,
                limit,
                offset,
                dittoHandle,
                writeTxn,
            )
        }

        evictedIds.forEach { evicted ->
            baseTransaction.results.add(DittoWriteTransactionResult.Evicted(evicted, collectionName))
        }

        return evictedIds
    }
}
