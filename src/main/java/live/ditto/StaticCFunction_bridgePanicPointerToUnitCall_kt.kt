/*
 * Gives native code a C function pointer that forwards a receiver and a panic pointer to
 * bridgePanicPointerToUnitCall.
 */
package live.ditto

import dittoffi.jvm.dittoffi_panic
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

/**
 * staticCFunction accepts only non-capturing functions, hence the top-level wrapper.
 */
val bridgePanicPointerToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>> =
    staticCFunction(::native_bridgePanicPointerToUnitCall)

private fun native_bridgePanicPointerToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CPointer<dittoffi_panic>,
) {
    bridgePanicPointerToUnitCall(receiver, p1)
}
