/*
 * Passes presence updates from the native layer to weakly held observers as raw strings, without
 * decoding them. observePeersV2 adds an observer, registers the native callback and fetches one
 * snapshot in the background. Both paths reach v2Callback, which notifies every live observer
 * while holding syncLock. close clears the native callback at most once, and removeObserver drops
 * one observer together with any collected ones.
 */
package live.ditto

import dittoffi.ditto_c_string_free
import dittoffi.ditto_clear_presence_v2_callback
import dittoffi.ditto_presence_v2
import dittoffi.ditto_register_presence_v2_callback
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.RustBridge
import live.ditto.internal.ffi.bridgeOptionalStringToUnitCall_cptr
import java.io.Closeable
import java.lang.ref.WeakReference

@Deprecated(message = "Use Presence instead.", ReplaceWith("Presence"))
class PresenceManagerV2 internal constructor(
    private val dittoHandleWrapper: DittoHandleWrapper,
) : Closeable {

    companion object {
        private const val TAG = "PresenceManagerV2"
    }

    /**
     * Weak references, read and changed only under syncLock. Cleared entries are skipped on
     * dispatch and pruned by removeObserver.
     */
    private var observers = mutableListOf<WeakReference<DittoPeersObserverV2>>()

    private var isClosed = false

    /**
     * Idempotent: isClosed ensures the native callback is cleared at most once.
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
        dittoHandleWrapper.ifNonNull { dittoHandle ->
            ditto_clear_presence_v2_callback(dittoHandle)
        }
        DittoLog.d(TAG, "PresenceV2 callback disconnected")
    }

    fun removeObserver(target: DittoPeersObserver) {
        synchronized(syncLock) {
            // Removes the target and every reference whose observer was already collected.
            observers.removeAll { maybeSpecifiedWeakReference ->
                maybeSpecifiedWeakReference.get().let { realReference ->
                    realReference == null || realReference == target
                }
            }
        }
    }

    private val syncLock = MutexLock()

    /**
     * Observes the Ditto mesh network using presence API
     *
     * @param[handler] a handler for presence graph updates
     * @return a presence observer
     */
    fun observePeersV2(handler: (String) -> Unit): DittoPeersObserver {
        val observerV2 = DittoPeersObserverV2(handler, this)
        synchronized(syncLock) {
            observers.add(WeakReference(observerV2))
        }
        // Registers on every call, after the observer is listed, so an immediate native update
        // reaches it.
        registerV2()
        // The snapshot goes to all live observers, not only the new one.
        DoInBackground {
            requestV2Update()
        }

        return observerV2
    }

    /**
     * Registers the native presence V2 callback that forwards updates to the observers.
     */
    private fun registerV2() {
        // The native pointer is copied into a Kotlin string before v2Callback sees it.
        val bridgedCall = RustBridge(bridgeOptionalStringToUnitCall_cptr) { v2Data: CPointer<ByteVar> ->
            v2Callback(v2Data.toKString())
        }

        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            bridgedCall.performRustCallWithArc {
                ditto_register_presence_v2_callback(
                    dittoHandle,
                    context,
                    retainFunction,
                    releaseFunction,
                    kotlinFunction
                )
            }
        }
    }

    private fun requestV2Update() {
        val v2Data = dittoHandleWrapper.withUnwrapped {
            ditto_presence_v2(
                it
            )
        }

        v2Callback(v2Data.toKString())
        // Freed after toKString has copied the text, so the native buffer is not read once
        // released.
        ditto_c_string_free(v2Data)
    }

    /**
     * Callback invoked for presence V2.
     */
    private fun v2Callback(v2Data: String) {
        // Handlers run under syncLock, so the observer list cannot change during dispatch.
        synchronized(syncLock) {
            if (observers.isEmpty()) {
                return
            }
            observers.forEach { weakRef ->
                weakRef.get()?.handler?.invoke(v2Data)
            }
        }
    }

}
