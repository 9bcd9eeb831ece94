/*
 * Exposes a C-callable function pointer for native code: it takes an opaque receiver and a
 * c_cb_params struct value, and forwards both to bridgeCCbParamsToUnitCall.
 */
package live.ditto

import dittoffi.c_cb_params
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.staticCFunction

/**
 * staticCFunction accepts only a non-capturing function reference, so the target is a top-level
 * function; the getter rebuilds the pointer on each read.
 */
@OptIn(ExperimentalForeignApi::class)
val bridgeCCbParamsToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CValue<c_cb_params>) -> Unit>>
    get() = staticCFunction(::native_bridgeCCbParamsToUnitCall)

// Adapts the JVM-side struct value to the common type expected by the bridge.
@OptIn(ExperimentalForeignApi::class)
private fun native_bridgeCCbParamsToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: CValue<dittoffi.jvm.c_cb_params>,
) {
    // The receiver passes through unchanged and may be null.
    bridgeCCbParamsToUnitCall(receiver, p1 as CValue<c_cb_params>)
}
