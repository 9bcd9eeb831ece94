/*
 * Delivers presence updates from the native layer to weakly held observers, after decoding each
 * JSON string into a list of DittoRemotePeer. observePeers adds an observer, registers the native
 * callback and fetches one snapshot in the background. Both paths end in v1Callback, which
 * notifies the observers while holding syncLock. removeObserver undoes one registration, and close
 * clears the native callback once, guarded by isClosed.
 */
package live.ditto

import dittoffi.ditto_c_string_free
import dittoffi.ditto_clear_presence_v1_callback
import dittoffi.ditto_presence_v1
import dittoffi.ditto_register_presence_v1_callback
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import kotlinx.serialization.builtins.ListSerializer
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.RustBridge
import live.ditto.internal.ffi.bridgeOptionalStringToUnitCall_cptr
import live.ditto.serialization.decodeValueFromJSON
import java.io.Closeable
import java.lang.ref.WeakReference

@Deprecated(message = "Use Presence instead.", ReplaceWith("Presence"))
class PresenceManagerV1 internal constructor(private val dittoHandleWrapper: DittoHandleWrapper) : Closeable {

    /**
     * Holds weak references, so this list does not keep an unused observer alive. Dispatch skips
     * cleared entries and removeObserver prunes them. The list is read and changed only under
     * syncLock.
     */
    private var observers = mutableListOf<WeakReference<DittoPeersObserverV1>>()

    private var isClosed = false

    /**
     * A second call finds isClosed set and does nothing, so the native callback is cleared at most
     * once.
     */
    override fun close() {
        synchronized(syncLock) {
            if (!isClosed) {
                stop()
                isClosed = true
            }
        }
    }

    private fun stop() {
        // This step is skipped when there is no handle, yet close still marks the manager closed.
        dittoHandleWrapper.ifNonNull { dittoHandle ->
            ditto_clear_presence_v1_callback(dittoHandle)
        }
        DittoLog.d(TAG, "PresenceV1 callback disconnected")
    }

    fun removeObserver(target: DittoPeersObserver) {
        synchronized(syncLock) {
            // Also drops every entry whose referent was collected. Other live observers stay
            // registered.
            observers.removeAll { maybeSpecifiedWeakReference ->
                maybeSpecifiedWeakReference.get().let { realReference ->
                    realReference == null || realReference == target
                }
            }
        }
    }

    private val syncLock = MutexLock()

    /**
     * Observes the Ditto mesh network using the older presence API. Use [Presence] instead.
     *
     * @param[handler] a handler for presence graph updates
     * @return a presence observer
     */
    fun observePeers(
        handler: (List<DittoRemotePeer>) -> Unit
    ): DittoPeersObserver {
        val observerV1 = DittoPeersObserverV1(handler, this)
        synchronized(syncLock) {
            observers.add(WeakReference(observerV1))
        }
        // Registers on every call, after the observer is already in the list, so a native update
        // arriving at once can reach it.
        registerV1()
        // Fetches the current state so a new observer need not wait for the next change. It is
        // delivered to every live observer, not only the new one.
        DoInBackground {
            requestV1Update()
        }
        return observerV1
    }

    /**
     * Registers the native presence V1 callback that forwards updates to the observers.
     */
    private fun registerV1() {
        // Adapts v1Callback into a native-callable function. The pointer is copied into a Kotlin
        // string before it is handled.
        val bridgedCall = RustBridge(bridgeOptionalStringToUnitCall_cptr) { v1Data: CPointer<ByteVar> ->
            v1Callback(v1Data.toKString())
        }

        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            bridgedCall.performRustCallWithArc {
                ditto_register_presence_v1_callback(
                    dittoHandle,
                    context,
                    retainFunction,
                    releaseFunction,
                    kotlinFunction
                )
            }
        }
    }

    private fun requestV1Update() {
        val v1Data = dittoHandleWrapper.withUnwrapped {
            ditto_presence_v1(
                it
            )
        }
        // A null result is passed through and ignored by v1Callback.
        v1Callback(v1Data?.toKString())
        // Freed only after toKString has copied the text, so nothing reads the native buffer after
        // release.
        ditto_c_string_free(v1Data)
    }

    /**
     * Callback invoked for presence V1.
     */
    private fun v1Callback(v1Data: String?) {
        // Handlers run while syncLock is held, so another thread cannot add or remove observers
        // during dispatch.
        synchronized(syncLock) {
            if (observers.isEmpty() || v1Data == null) {
                return
            }
            // Malformed JSON makes parseJson return null, and the update is dropped without
            // notifying anyone.
            val peers = parseJson(v1Data) ?: return

            observers.forEach { weakRef ->
                weakRef.get()?.handler?.invoke(peers)
            }
        }
    }

    private fun parseJson(jsonString: String): List<DittoRemotePeer>? {
        try {
            // For example, "[]" decodes to an empty list, which is still delivered to observers.
            // Any exception is logged and becomes null.
            return decodeValueFromJSON(jsonString, ListSerializer(DittoRemotePeer.serializer()))
        } catch (e: Exception) {
            DittoLog.e(TAG, "Unable to parse presence data: $e")
        }
        return null
    }

    companion object {
        private const val TAG = "PresenceManagerV1"
    }
}
