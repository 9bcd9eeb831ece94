/*
 * Runs operations on one document, chosen by its ID within a named collection, and uses one query
 * string that matches that ID. remove and evict pass a write-transaction callback to
 * commitAndReturn. update opens, commits or rolls back its own transaction on the unwrapped
 * handle. exec reads with no transaction. All the observe variants funnel into one private
 * builder. That builder turns multi-document live query events into single-document events, and it
 * logs and drops any event that cannot describe one document.
 */
package live.ditto

import dittoffi.LiveQueryAvailability
import dittoffi.StringPrimitiveFormat
import dittoffi.ditto_write_transaction_rollback
import live.ditto.internal.assert
import live.ditto.internal.ffi.DittoHandleWrapper

class DittoPendingIdSpecificOperation internal constructor(
    val collectionName: String,
    val docId: DittoDocumentId,
    private val dittoHandleWrapper: DittoHandleWrapper,
) {
    /**
     * Built once per instance and shared by subscribe and every live query from this object, so
     * syncing and observing target exactly the same document.
     */
    private val query = "_id == ${docId.formattedForQueryString(StringPrimitiveFormat.WithQuotes)}"

    fun subscribe(): DittoSubscription = DittoSubscription(dittoHandleWrapper, query, collectionName = collectionName)

    /**
     * Yields the Boolean that commitAndReturn extracts from the WriteTxnResult; the !! turns a
     * null result into a NullPointerException.
     */
    fun remove(): Boolean = dittoHandleWrapper.withUnwrapped { dittoHandle ->
        commitAndReturn({ writeTxn ->
            WriteTxnResult(DocumentOperator.remove(docId, collectionName, dittoHandleWrapper, writeTxn))
        }, dittoHandle)!!
    }

    /**
     * Same transaction flow as remove, but the callback evicts the document through
     * DocumentOperator.evict.
     */
    fun evict(): Boolean = dittoHandleWrapper.withUnwrapped { dittoHandle ->
        commitAndReturn({ writeTxn ->
            WriteTxnResult(DocumentOperator.evict(docId, collectionName, dittoHandleWrapper, writeTxn))
        }, dittoHandle)!!
    }

    /**
     * Passing null for the write transaction makes this a plain read outside any transaction.
     */
    fun exec(): DittoDocument? = DocumentOperator.exec(docId, collectionName, dittoHandleWrapper, null)

    /**
     * Uses Always availability and discards the signal-next argument, so the caller does no
     * pacing.
     */
    fun observeLocal(eventHandler: (DittoDocument?, DittoSingleDocumentLiveQueryEvent) -> Unit): DittoLiveQuery =
        observe(subscription = null, availability = LiveQueryAvailability.Always, eventHandler = { doc, ev, _ ->
            eventHandler(doc, ev)
        })

    /**
     * With WhenSignalled availability, the caller must invoke the supplied closure before further
     * events arrive, and both the assert and the !! rely on the live query providing it in this
     * mode.
     */
    fun observeLocalWithNextSignal(eventHandler: (DittoDocument?, DittoSingleDocumentLiveQueryEvent, () -> Unit) -> Unit): DittoLiveQuery =
        observe(subscription = null, availability = LiveQueryAvailability.WhenSignalled, eventHandler = { doc, ev, signalNext ->
            assert(signalNext != null) { "Signal next closure should not be null" }
            eventHandler(doc, ev, signalNext!!)
        })

    fun observeLocal(callback: DittoSingleDocumentLiveQueryCallback): DittoLiveQuery =
        this.observeLocal { doc, ev ->
            callback.update(doc, ev)
        }

    /**
     * signalNext goes through wrapSignalNext so it can be handed to the callback interface.
     */
    fun observeLocalWithNextSignal(callback: DittoSingleDocumentLiveQueryWithNextSignalCallback): DittoLiveQuery =
        this.observeLocalWithNextSignal { doc, ev, signalNext ->
            callback.update(doc, ev, wrapSignalNext(signalNext))
        }

    /**
     * Returns an empty list when the document is missing, because that error is logged rather than
     * thrown.
     */
    fun update(closure: ((DittoMutableDocument) -> Unit)): List<DittoUpdateResult> = run {
        var updateResults: List<DittoUpdateResult> = listOf()

        // Rollback, the log call and the rethrow all happen while the handle is still unwrapped.
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            val writeTxn = writeTransaction(dittoHandle)
            try {
                // The ?.let skips the caller's closure when the document is null.
                updateResults = DocumentOperator.update(docId, collectionName, dittoHandleWrapper, writeTxn) { it?.let(closure) }
                // Commit sits inside the try, so a failing commit also rolls the transaction back.
                commit(dittoHandle, writeTxn)
            } catch (e: Throwable) {
                // Any failure rolls back the transaction. A missing document is logged; everything else propagates.
                ditto_write_transaction_rollback(dittoHandle, writeTxn)
                if (e is DittoError.StoreError && e.reason == DittoError.StoreErrorReason.DocumentNotFound) {
                    DittoLog.w(TAG, "Document update failed because the document could not be found. Document identifier: $docId")
                } else {
                    throw e
                }
            }
        }

        // Still the initial empty list if DocumentOperator.update threw before assigning.
        updateResults
    }

    fun update(updater: DittoSingleMutableDocumentUpdater): List<DittoUpdateResult> = update { doc ->
        updater.update(doc)
    }

    private fun observe(
        subscription: DittoSubscription?,
        availability: LiveQueryAvailability,
        eventHandler: (DittoDocument?, DittoSingleDocumentLiveQueryEvent, (() -> Unit)?) -> Unit,
    ): DittoLiveQuery {
        // Uses no arguments, sort keys, limit or offset. The local observers pass a null
        // subscription, so only the local store is watched.
        return DittoLiveQuery(
            query = query,
            queryArgs = null,
            collectionName = collectionName,
            orderByDefinitions = listOf(),
            limit = -1,
            offset = 0,
            availability = availability,
            subscription = subscription,
            dittoHandleWrapper = dittoHandleWrapper,
            lqHandler = { docs, liveQueryEvent, liveQuerySignalNext ->
                when(liveQueryEvent) {
                    is DittoLiveQueryEvent.Initial -> {
                        // An _id query yielding several documents is logged and its initial event
                        // dropped. Zero matches still reach the handler, with a null document.
                        if (docs.count() > 1) {
                            DittoLog.d(TAG, "Single document live query returned more than 1 document")
                        } else {
                            val ev = DittoSingleDocumentLiveQueryEvent(isInitial = true, oldDocument = null)
                            eventHandler(docs.firstOrNull(), ev, liveQuerySignalNext)
                        }
                    }
                    is DittoLiveQueryEvent.Update -> {
                        // Any move, or more than one insertion, deletion or update, causes the
                        // event to be logged and not forwarded.
                        if (!liveQueryEvent.moves.isEmpty()) {
                            DittoLog.d(TAG, "Single document live query received an update event saying that there was a move, which should not happen")
                        } else if (liveQueryEvent.insertions.count() > 1 || liveQueryEvent.deletions.count() > 1 || liveQueryEvent.updates.count() > 1) {
                            DittoLog.d(TAG, "Single document live query received an update event with too many insertions, deletions, or updates")
                        } else {
                            // oldDocument is the first old document, or null when the event
                            // carries none.
                            val ev = DittoSingleDocumentLiveQueryEvent(isInitial = false, oldDocument = liveQueryEvent.oldDocuments.firstOrNull())
                            eventHandler(docs.firstOrNull(), ev, liveQuerySignalNext)
                        }
                    }
                }
            }
        )
    }

    companion object {
        const val TAG = "DittoPendingIdSpecificOperation"
    }
}
