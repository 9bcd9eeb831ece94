/*
 * Gives native code a C function pointer that passes its receiver and unsigned integer unchanged
 * to bridgeUIntToUnitCall.
 */
package live.ditto

import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

val bridgeUIntToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, UInt) -> Unit>> =
    staticCFunction(::native_bridgeUIntToUnitCall)

private fun native_bridgeUIntToUnitCall(receiver: CPointer<out CPointed>, p1: UInt) {
    bridgeUIntToUnitCall(receiver, p1)
}
