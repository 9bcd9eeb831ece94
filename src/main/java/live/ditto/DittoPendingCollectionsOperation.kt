/*
 * Lists and watches collections by running a match-all query ("true") over the internal
 * "__collections" collection through one shared cursor operation. Limit, sort and offset forward
 * to that cursor and return this for chaining, while exec and the observe methods turn the
 * resulting documents into collections or collection events.
 */
package live.ditto

import live.ditto.internal.ffi.DittoHandleWrapper

class DittoPendingCollectionsOperation
    internal constructor(private val dittoHandleWrapper: DittoHandleWrapper) {
    // Built once per instance, and every method below reads or changes this same cursor.
    private val pendingCursorOperation =
        DittoPendingCursorOperation(
            collectionName = "__collections",
            query = "true",
            queryArgs = null,
            dittoHandleWrapper = dittoHandleWrapper,
        )

    /** select a maximum number of documents to return from this mutiny request * */
    fun limit(limit: Int): DittoPendingCollectionsOperation {
        pendingCursorOperation.limit(limit)
        return this
    }

    /** include a sort to be performed on query results * */
    fun sort(query: String, direction: DittoSortDirection): DittoPendingCollectionsOperation {
        pendingCursorOperation.sort(query, direction)
        return this
    }

    /** include an offset from the start of the query results to return * */
    fun offset(offset: Int): DittoPendingCollectionsOperation {
        pendingCursorOperation.offset(offset)
        return this
    }

    // Subscribes to the collections query
    fun subscribe(): DittoSubscription = pendingCursorOperation.subscribe()

    // Documents lacking a string name field are dropped from the result.
    fun exec(): List<DittoCollection> {
        val docs = pendingCursorOperation.exec()
        return collectionsFromDocs(
            docs = docs,
            dittoHandleWrapper = dittoHandleWrapper,
        )
    }

    // Each document event is converted to a collections event before the handler sees it.
    fun observeLocal(eventHandler: (DittoCollectionsEvent) -> Unit): DittoLiveQuery {
        return pendingCursorOperation.observeLocal { docs, event ->
            val collsEvent =
                collectionsEventFromDocsAndEvent(
                    docs = docs,
                    event = event,
                    dittoHandleWrapper = dittoHandleWrapper,
                )
            eventHandler(collsEvent)
        }
    }

    // signalNext passes through unchanged, for the handler to call when it is ready for more.
    fun observeLocalWithNextSignal(eventHandler: (DittoCollectionsEvent, () -> Unit) -> Unit): DittoLiveQuery {
        return pendingCursorOperation.observeLocalWithNextSignal { docs, event, signalNext ->
            val collsEvent =
                collectionsEventFromDocsAndEvent(
                    docs = docs,
                    event = event,
                    dittoHandleWrapper = dittoHandleWrapper,
                )
            eventHandler(collsEvent, signalNext)
        }
    }

    fun observeLocal(callback: DittoCollectionsCallback): DittoLiveQuery = observeLocal { update ->
        callback.update(update)
    }

    // Unlike the plain overload, signalNext is first wrapped with wrapSignalNext before reaching
    // the callback.
    fun observeLocalWithNextSignal(callback: DittoCollectionsWithNextSignalCallback) =
        observeLocalWithNextSignal { event, signalNext ->
            callback.update(event, wrapSignalNext(signalNext))
        }
}
