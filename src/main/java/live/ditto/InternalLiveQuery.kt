/*
 * Wraps a native live query and relays its results to a Kotlin handler. The constructor first
 * registers the query with the native store through a callback bridge. When availability is
 * WhenSignalled, it then builds a closure that asks the native side for the next result, and only
 * after that starts the query. Native callbacks reach eventHandler, which turns the result
 * documents and change indexes into an Initial or Update event and passes them, with the signal
 * closure, to lqHandler. close stops the native query and closes the subscription once under a
 * lock; a failed start calls it before rethrowing.
 */
package live.ditto

import dittoffi.LiveQueryAvailability
import dittoffi.MemScope
import dittoffi.c_cb_params
import dittoffi.ditto_live_query_register_str
import dittoffi.ditto_live_query_signal_available_next
import dittoffi.ditto_live_query_start
import dittoffi.ditto_live_query_stop
import java.io.Closeable
import java.lang.ref.WeakReference
import kotlinx.cinterop.readValue
import kotlinx.cinterop.useContents
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.RustBridge

internal class InternalLiveQuery(
    val query: String,
    queryArgs: Map<String, Any?>?,
    val collectionName: String,
    orderByDefinitions: List<OrderByParam>,
    val limit: Int,
    val offset: Int,
    val availability: LiveQueryAvailability,
    private val subscription: DittoSubscription?,
    private val dittoHandleWrapper: DittoHandleWrapper,
    private val lqHandler: (List<DittoDocument>, DittoLiveQueryEvent, (() -> Unit)?) -> Unit,
) : Closeable {
    private val syncLock = MutexLock()
    /**
     * Starts at the sentinel and is replaced by the registration result; a result equal to the
     * sentinel makes the constructor throw.
     */
    var id: Int = LIVE_QUERY_ID_NOT_ASSIGNED
    private var isClosed = false
    private val signalNextClosure: (() -> Unit)?

    init {
        // The Long form is kept for the native signal and start calls, while id holds the Int
        // conversion.
        val lqId = registerLiveQuery(queryArgs, orderByDefinitions)
        this.id = lqId.toInt()
        DittoLog.d(TAG, "Live query for collection $collectionName with query $query has identifier $id")
        if (this.id == LIVE_QUERY_ID_NOT_ASSIGNED) {
            throw DittoError.StoreError(DittoError.StoreErrorReason.InvalidLiveQueryId(this.id))
        }
        if (availability == LiveQueryAvailability.WhenSignalled) {
            // The closure may be kept by lqHandler, so it holds the handle wrapper only weakly;
            // once the wrapper or its handle is gone, a signal just logs.
            val weakDittoHandleWrapper = WeakReference<DittoHandleWrapper>(dittoHandleWrapper)
            this.signalNextClosure =  {
                var wasNull = true
                weakDittoHandleWrapper.get()?.let {
                    it.ifNonNull { dittoHandle ->
                        wasNull = false
                        ditto_live_query_signal_available_next(
                            dittoHandle,
                            lqId
                        )
                    }
                }
                if (wasNull) {
                    DittoLog.d(TAG, "Weak DittoHandleWrapper is pointing to null")
                }
            }
        } else {
            this.signalNextClosure = null
        }

        // Started last, after signalNextClosure is assigned, because eventHandler passes that
        // field to lqHandler. A failed start stops the registered query and closes the
        // subscription before the error is thrown.
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            runCatching {
                wrapLMDB {
                    ditto_live_query_start(dittoHandle, lqId)
                }
            }.onFailure { close() }.getOrThrow()
        }
    }

    private fun registerLiveQuery(
        queryArgs: Map<String, Any?>?,
        orderByDefinitions: List<OrderByParam>,
    ): Long {
        // Each native callback's c_cb_params is read in place and handed to eventHandler; the
        // bridge's context and its retain, release and callback functions are passed to
        // registration below.
        val rustBridge =
            RustBridge(bridgeCCbParamsToUnitCall_cptr) { it.useContents { eventHandler(this) } }
        val memScope = MemScope()
        try {
            // The status code and i64 pair goes through wrapLMDBResult, which yields the query id
            // as a Long or throws.
            return wrapLMDBResult {
                dittoHandleWrapper.withUnwrapped { dittoHandle ->
                    rustBridge.performRustCallWithArc { arcContext ->
                        ditto_live_query_register_str(
                            dittoHandle, collectionName, query,
                            queryArgsBytesFromArgs(queryArgs)?.let {
                                memScope.toUnsignedDynamicArrayAllocCValue(it)
                            },
                            orderByDefinitions.toDynamicArray(memScope.memScope).readValue(),
                            limit,
                            offset.toUInt(),
                            availability,
                            arcContext.context,
                            arcContext.retainFunction,
                            arcContext.releaseFunction,
                            arcContext.kotlinFunction
                        )
                    }
                }.useContents { Pair(status_code, i64) }
            }.toLong()
        } finally {
            // Frees the argument and ordering buffers allocated in memScope, whether registration
            // returns or throws.
            memScope.clearImpl()
        }
    }

    private fun eventHandler(params: c_cb_params) {
        // The native document vector is consumed here, before the event kind is chosen, so it is
        // converted on every callback.
        val docs = params.documents.documentsFromConsumingThisVecCDocs()
        if (params.is_initial()) {
            val event = DittoLiveQueryEvent.Initial
            // Handler exceptions are logged and rethrown, so they travel back into the native
            // callback path.
            try {
                this.lqHandler(docs, event, this.signalNextClosure)
            } catch (e: Exception) {
                DittoLog.e(TAG, "Live query handler for collection $collectionName with query '$query' had error during initial lqHandler", e)
                e.printStackTrace()
                throw e
            }

        } else {
            val oldDocs = params.old_documents.documentsFromConsumingThisVecCDocs()
            val insertionIndexes = indexesFrom(params.insertions)
            val deletionIndexes = indexesFrom(params.deletions)
            val updateIndexes = indexesFrom(params.updates)
            val moveIndexes = indexesFrom(params.moves)
            // Moves arrive as a flat list of from and to indexes; for example [0, 3, 5, 1] becomes
            // the moves 0 to 3 and 5 to 1.
            val movePairs = moveIndexes.chunked(2)
                .map { DittoLiveQueryMove(
                    it[0],
                    it[1]
                ) }
            val event = DittoLiveQueryEvent.Update(
                oldDocs,
                insertionIndexes,
                deletionIndexes,
                updateIndexes,
                movePairs
            )
            try {
                this.lqHandler(docs, event, this.signalNextClosure)
            } catch (e: Exception) {
                DittoLog.e(TAG, "Live query handler for collection $collectionName with query '$query' had error during lqHandler", e)
                e.printStackTrace()
                throw e
            }
        }
    }

    override fun close() {
        synchronized(syncLock) {
            // The flag is checked and set under the lock, so repeated calls, including the one
            // from a failed start, stop and close only once.
            if (!isClosed) {
                isClosed = true
                // If the handle is already gone, the native stop is skipped but the subscription
                // is still closed.
                dittoHandleWrapper.ifNonNull { dittoHandle ->
                    ditto_live_query_stop(
                        dittoHandle,
                        this.id
                    )
                }
                this.subscription?.close()
            }
        }
    }

    companion object {
        private const val TAG = "InternalLiveQuery"
    }
}
