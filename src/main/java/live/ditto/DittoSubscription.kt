package live.ditto

import dittoffi.ditto_add_subscription_with_easier_unregistering
import dittoffi.ditto_unregister_and_free_legacy_subscription
import dittoffi.jvm.LegacySubscriptionHandle
import dittoffi.memScoped
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.DittoHandleWrapper
import java.io.Closeable
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.readValue
import kotlinx.cinterop.useContents

/**
 * The `DittoSubscription` class tells `Ditto` about other peers' data that
 * we're interested in keeping in sync.
 *
 * `DittoSubscription`s have a query that is synchronized over to
 * other peers in your Ditto mesh whenever a peer connects. Peers then respond
 * to the sync of the query with any changes to their data that match it. This is what brings data into your Ditto database.
 *
 * Subscriptions are also only active while they have a reference kept in memory;
 * if a subscription is dropped by the application, then it is no longer used for syncing with other peers.
 *
 * `DittoSubscription`s are not used locally, so you must register
 * observers and/or live queries for data to be available in your local
 * Ditto database.
 */
public class DittoSubscription internal constructor (
    private val dittoHandleWrapper: DittoHandleWrapper,
    val query: String,
    val queryArgs: Map<String, Any?>? = null,
    val limit: Int = -1,
    val offset: Int = 0,
    val orderByDefinitions: List<OrderByParam> = emptyList(),
    val collectionName: String,
): Closeable {

    /**
     * Set once under syncLock, so close can run from both an explicit call and the finalizer while
     * unregistering only once.
     */
    private var isClosed: Boolean = false

    /**
     * Stays null until the init block stores the handle returned by the core; close then skips the
     * unregister call.
     */
    private var legacySubscriptionHandle: CPointer<LegacySubscriptionHandle>? = null

    @OptIn(ExperimentalForeignApi::class)
    private val syncLock = MutexLock()

    @OptIn(ExperimentalForeignApi::class)
    public override fun close() {
        synchronized(syncLock) {
            if (isClosed) {
                return
            }
            isClosed = true

            // If the Ditto handle is no longer available, the subscription is only marked closed
            // and nothing is unregistered.
            dittoHandleWrapper.ifNonNull { dittoPtr ->
                legacySubscriptionHandle?.let { subscriptionHandlePtr ->
                    ditto_unregister_and_free_legacy_subscription(dittoPtr, subscriptionHandlePtr)
                }
            }
        }
    }

    /**
     * Closes the subscription when this object is garbage collected.
     */
    @OptIn(ExperimentalForeignApi::class)
    @Suppress("Deprecation")
    protected fun finalize() {
        // Dropping the last reference therefore ends syncing for this query.
        close()
    }

    init {
        // Serialize query arguments to bytes
        val queryArgsBytes: ByteArray? = queryArgsBytesFromArgs(queryArgs)

        // Wrap and handle LMDB-related errors
        wrapLMDB({
            // memScoped frees the temporary order-by array once the call returns.
            dittoHandleWrapper.withUnwrapped { dittoHandle ->
                memScoped {
                    // Add subscription using the Ditto handle
                    ditto_add_subscription_with_easier_unregistering(
                        handle = dittoHandle,
                        collection = collectionName,
                        query = query,
                        query_args = queryArgsBytes?.toUnsignedDynamicArrayAllocCValue(),
                        order_by_arr = orderByDefinitions.toDynamicArray(memScope).readValue(),
                        limit = limit,
                        offset = offset.toUInt()
                    ).useContents {
                        // Assign legacy subscription handle from result
                        legacySubscriptionHandle = handle
                        // The status code is the block's result, which wrapLMDB receives.
                        status_code
                    }
                }
            }
        })
    }
}
