/*
 * Tracks the sync subscriptions of one Ditto instance and fails with FatalError once that instance
 * is gone. Registering encodes the arguments as CBOR, asks the native layer to add the
 * subscription, and only then adds a new subscription object to the set. Unregistering first
 * checks that the subscription belongs to this Ditto and removes it from the set under the lock,
 * then asks the native layer to remove it. The set is replaced on every change rather than
 * mutated.
 */
package live.ditto

import dittoffi.dittoffi_try_add_sync_subscription
import dittoffi.dittoffi_try_remove_sync_subscription
import dittoffi.memScoped
import live.ditto.internal.MutexLock
import live.ditto.internal.getMethodName
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.encodeValueAsCBOR
import java.lang.ref.WeakReference
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.useContents

class DittoSync internal constructor(
    ditto: Ditto,
) {
    /**
     * Held weakly, so this object does not keep Ditto alive; getDitto turns a cleared reference
     * into FatalError.
     */
    private val weakDitto = WeakReference(ditto)

    @Throws(DittoError.FatalError::class)
    private fun getDitto(): Ditto {
        return weakDitto.get()
            ?: throw DittoError.FatalError("Failure getting reference to Ditto in DittoSync." + getMethodName())
    }

    /**
     * Each change builds a new immutable set under subscriptionsLock and reassigns it, so a set
     * already read by a caller never changes afterwards.
     */
    var subscriptions: Set<DittoSyncSubscription> = setOf()
        private set
    private val subscriptionsLock = MutexLock()

    /**
     * Registers a sync subscription to a given query with the given arguments
     * and returns it.
     *
     * Throws a `DittoError.StoreError` if the arguments can't be encoded.
     *
     * To register multiple subscriptions, you must register multiple subscriptions separately.
     */
    @Suppress("RedundantVisibilityModifier")
    @OptIn(ExperimentalForeignApi::class)
    @JvmOverloads
    @Throws(DittoError::class)
    public fun registerSubscription(query: String, arguments: Map<String, Any?>? = null): DittoSyncSubscription {
        // Null arguments send no CBOR at all, while non-null arguments that fail to encode become
        // a QueryArgumentsInvalid store error before any native call.
        val argumentsCbor = if (arguments != null) {
            encodeValueAsCBOR(arguments, NullableValueMapSerializer)
                ?: throw DittoError.StoreError(DittoError.StoreErrorReason.QueryArgumentsInvalid)
        } else {
            null
        }

        val ditto = getDitto()
        ditto.dittoHandleWrapper.withUnwrapped(getMethodName()) { dittoHandle ->
            memScoped {
                dittoffi_try_add_sync_subscription(
                    handle = dittoHandle,
                    query = query,
                    query_arguments_cbor = argumentsCbor?.toUnsignedDynamicArrayAllocCValue(),
                )
            }
        }.useContents { error.throwIfError() }
        // The CBOR bytes are kept on the subscription so unregistering can send the same query and
        // arguments to the native layer.
        val subscription = DittoSyncSubscription(
            ditto = ditto,
            queryString = query,
            queryArguments = arguments,
            queryArgumentsCbor = argumentsCbor
        )
        // Reached only if the native call did not throw, so a failed registration leaves the set
        // unchanged.
        synchronized(subscriptionsLock) {
            subscriptions = subscriptions.toMutableSet().also { it.add(subscription) }.toSet()
        }
        return subscription
    }

    /**
     * Internal API. For use by internal `Ditto` code only.
     */
    @Suppress("RedundantVisibilityModifier") // Internal API
    @OptIn(ExperimentalForeignApi::class)
    @Throws(DittoError::class)
    internal fun unregisterSubscription(syncSubscription: DittoSyncSubscription): Boolean {
        if (syncSubscription.getDitto() != getDitto()) {
            throw DittoError.FatalError("Can't unregister sync subscription that does not belong to this `Ditto` instance: $syncSubscription")
        }

        // The set is updated before the native call, so unregistering the same subscription twice
        // returns false the second time without reaching the native layer, and a native error
        // still leaves it out of the set.
        val wasRemoved = synchronized(subscriptionsLock) {
            val updatedSubscriptions = subscriptions.toMutableSet()
            val removed = updatedSubscriptions.remove(syncSubscription)
            subscriptions = updatedSubscriptions.toSet()
            removed
        }
        if (!wasRemoved) {
            return false
        }

        getDitto().dittoHandleWrapper.withUnwrapped(getMethodName()) { dittoHandle ->
            memScoped {
                dittoffi_try_remove_sync_subscription(
                    handle = dittoHandle,
                    query = syncSubscription.queryString,
                    query_arguments_cbor = syncSubscription.queryArgumentsCbor?.toUnsignedDynamicArrayAllocCValue(),
                )
            }
        }.useContents { error.throwIfError() }

        return true
    }

    internal companion object {
        const val TAG = "DittoSync"
    }
}
