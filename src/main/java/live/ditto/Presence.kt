/*
 * Keeps weak references to observers under one lock and fans out each presence graph the core
 * sends. observe registers a native presence callback through a RustBridge, then fetches the
 * current graph on a background task. Both paths reach update, which decodes the JSON once and
 * calls every observer still alive. removeObserver prunes the list and clears the native callback
 * once it is empty. Setting connectionRequestHandler installs or removes a separate native
 * handler.
 */
package live.ditto

import dittoffi.ditto_c_string_free
import dittoffi.ditto_clear_presence_v3_callback
import dittoffi.ditto_presence_v3
import dittoffi.ditto_register_presence_v3_callback
import dittoffi.dittoffi_presence_set_connection_request_handler
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.RustBridge
import live.ditto.internal.ffi.bridgeOptionalStringToUnitCall_cptr
import live.ditto.serialization.decodeValueFromJSON
import java.lang.ref.WeakReference

/**
 * Observes the presence graph of the mesh and answers incoming connection requests.
 */
class Presence internal constructor(private val dittoHandleWrapper: DittoHandleWrapper) {
    private val observers = mutableListOf<WeakReference<PresenceObserver>>()
    private val syncLock = MutexLock()

    /**
     * Decides whether each incoming connection request is allowed. Null removes the handler.
     */
    var connectionRequestHandler: DittoConnectionRequestHandlerCallback? = null
        @OptIn(ExperimentalUnsignedTypes::class)
        set(handler) {
            field = handler
            dittoHandleWrapper.withUnwrapped { dittoHandle ->
                if (handler == null) {
                    // Passing null for the context and every function removes the native handler.
                    dittoffi_presence_set_connection_request_handler(dittoHandle, null, null, null, null)
                } else {
                    RustBridge(bridgeDittoffiConnectionRequestPointerToUnitCall_cptr) { p ->
                        val request = p.fromFfi()
                        // The request is authorized with whatever the Kotlin handler returns for
                        // that same request.
                        request.authorize(handler.connect(request))
                    }.performRustCallWithArc {
                        dittoffi_presence_set_connection_request_handler(
                            dittoHandle, context, retainFunction, releaseFunction, kotlinFunction
                        )
                    }
                }
            }
        }

    /**
     * Observes the presence graph: [handler] gets the current graph, then every change.
     *
     * @return an observer that stops the updates when closed
     */
    fun observe(handler: (DittoPresenceGraph) -> Unit): DittoPresenceObserver {
        val observer = PresenceObserver(handler, this)
        synchronized(syncLock) {
            // The list holds no strong reference, so a collected observer stops receiving graphs
            // and is pruned on the next removal.
            observers.add(WeakReference(observer))
        }
        val bridgedCall = RustBridge(bridgeOptionalStringToUnitCall_cptr) { json: CPointer<ByteVar> ->
            update(json.toKString())
        }
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            bridgedCall.performRustCallWithArc {
                ditto_register_presence_v3_callback(dittoHandle, context, retainFunction, releaseFunction, kotlinFunction)
            }
        }
        // The initial graph goes through update, so every live observer receives it, not only the
        // new one.
        DoInBackground {
            val json = dittoHandleWrapper.withUnwrapped { ditto_presence_v3(it) }
            val graph = json.toKString()
            // toKString has already copied the text, so the native string can be freed before
            // decoding.
            ditto_c_string_free(json)
            update(graph)
        }
        return observer
    }

    /**
     * Observes the presence graph, calling [callback] with the current graph, then every change.
     */
    fun observe(callback: DittoPresenceObserverCallback): DittoPresenceObserver =
        observe { graph -> callback.update(graph) }

    internal fun removeObserver(observer: PresenceObserver) {
        synchronized(syncLock) {
            // Also drops cleared references: removing A from [A, collected, B] leaves [B].
            observers.removeAll { it.get().let { o -> o == null || o == observer } }
            if (observers.isEmpty()) {
                // Once no observer remains, the native presence callback is cleared.
                dittoHandleWrapper.ifNonNull { ditto_clear_presence_v3_callback(it) }
            }
        }
    }

    private fun update(json: String) {
        val graph = decodeValueFromJSON(json, DittoPresenceGraph.serializer())
        // The live observers are copied under the lock and the handlers run after it is released.
        synchronized(syncLock) { observers.mapNotNull { it.get() } }.forEach { it.handler(graph) }
    }
}
