/*
 * Installs a core panic handler when constructed. The core calls bridgePanicPointerToUnitCall with
 * the bridge context, which routes the panic to the lambda that throws it as a DittoPanicException
 * carrying the panic's message and stack trace.
 */
package live.ditto

import dittoffi.dittoffi_ditto_set_panic_handler
import dittoffi.dittoffi_panic_message
import dittoffi.dittoffi_panic_stack_trace
import dittoffi.jvm.dittoffi_panic
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.ffi.RustBridge

/**
 * Registers a core panic handler that rethrows each panic as a [DittoExperimental.DittoPanicException].
 */
internal class InternalPanicHandler(dittoHandleWrapper: DittoHandleWrapper) {
    init {
        val bridge = RustBridge(bridgePanicPointerToUnitCall_cptr) { panic: CPointer<dittoffi_panic> ->
            throw DittoExperimental.DittoPanicException(
                dittoffi_panic_message(panic).toKString(),
                dittoffi_panic_stack_trace(panic).toKString()
            )
        }
        dittoHandleWrapper.withUnwrapped { dittoHandle ->
            bridge.performRustCallWithArc {
                // The core gets retain and release functions for the context, so it can keep the
                // bridge alive after this constructor returns.
                dittoffi_ditto_set_panic_handler(dittoHandle, context, retainFunction, releaseFunction, kotlinFunction)
            }
        }
    }
}

internal fun bridgePanicPointerToUnitCall(receiver: CPointer<out CPointed>, p1: CPointer<dittoffi_panic>) =
    RustBridge.bridge(receiver, p1)
