/*
 * Registers a live query with the native store, sends each result to a Kotlin handler, and stops
 * the query on close. The constructor builds a RustBridge whose callback unpacks the native struct
 * and calls eventHandler. It then registers that bridge together with the query text and optional
 * argument bytes, checks the returned error and id, and starts the query through wrapLMDB. Each
 * result goes to the handler along with signalNext, which asks the native side for the next
 * available result. close holds a lock and sets a flag, so the stop call runs at most once.
 */
package live.ditto

import dittoffi.ChangeHandlerWithQueryResult
import dittoffi.LiveQueryAvailability
import dittoffi.ditto_live_query_signal_available_next
import dittoffi.ditto_live_query_start
import dittoffi.ditto_live_query_stop
import dittoffi.dittoffi_try_experimental_register_change_observer_str
import dittoffi.jvm.CDitto
import dittoffi.memScoped
import java.io.Closeable
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.useContents
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.RustBridge

private const val TAG = "InternalStoreObserver"

/**
 * INTERNAL: Wrapper for observing store changes.
 */
internal class InternalStoreObserver(
    query: String,
    queryArgs: ByteArray?,
    availability: LiveQueryAvailability,
    private val dittoHandleWrapper: DittoHandleWrapper,
    private val storeObserverHandler: (DittoQueryResult, () -> Unit) -> Unit,
) : Closeable {
    private val syncLock = MutexLock()
    private var isClosed = false

    private val signalNext: () -> Unit
    /**
     * Holds the identifier from registration; if it still equals the not-assigned sentinel after
     * conversion, the constructor throws a store error instead of starting the query.
     */
    var id: Int = LIVE_QUERY_ID_NOT_ASSIGNED

    init {
        val rustBridge = RustBridge(bridgeChangeHandlerWithQueryResultToUnitCall_cptr) {
            it.useContents {
                eventHandler(this)
            }
        }

        val lqId = dittoHandleWrapper.withUnwrapped { dittoHandle ->
            rustBridge.performRustCallWithArc { ctx ->
                memScoped {
                    dittoffi_try_experimental_register_change_observer_str(
                        dittoHandle,
                        query,
                        queryArgs?.toUnsignedDynamicArrayAllocCValue(),
                        availability,
                        ctx.context,
                        ctx.retainFunction,
                        ctx.releaseFunction,
                        ctx.kotlinFunction,
                    )
                }
            }
        }.useContents {
            // Throws any registration error before success is read, so a failed registration never
            // reaches the id check or the start step.
            error.throwIfError()
            success
        }

        id = lqId.toInt()
        DittoLog.d(TAG, "Store observer with query $query has identifier $id")

        if (id == LIVE_QUERY_ID_NOT_ASSIGNED) {
            throw DittoError.StoreError(DittoError.StoreErrorReason.InvalidLiveQueryId(id))
        }

        // Captures the Long lqId; the signal call goes through ifNonNull on the handle wrapper
        // instead of withUnwrapped.
        signalNext = {
            dittoHandleWrapper.ifNonNull { dittoHandle ->
                ditto_live_query_signal_available_next(dittoHandle, lqId)
            }
        }

        // Start the live query
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            wrapLMDB(
                fn = { startLiveQuery(dittoHandle, lqId) },
            )
        }
    }

    fun startLiveQuery(dittoHandle: CPointer<CDitto>, id: Long): Int =
        ditto_live_query_start(dittoHandle = dittoHandle, id = id)

    private fun eventHandler(queryResultHolder: ChangeHandlerWithQueryResult) {
        // The !! throws if the native struct carries no result pointer.
        val result = DittoQueryResult(queryResultHolder.query_result!!)
        storeObserverHandler(result, signalNext)
    }

    override fun close() {
        synchronized(syncLock) {
            if (!isClosed) {
                isClosed = true
                dittoHandleWrapper.ifNonNull { dittoHandle ->
                    ditto_live_query_stop(dittoHandle = dittoHandle, id = id)
                }
            }
        }
    }
}
