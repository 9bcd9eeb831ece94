/*
 * Gives native code a C function pointer that takes a context pointer and a C string and passes
 * both unchanged to bridgeOptionalStringToUnitCall.
 */
package live.ditto.internal.ffi

import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

val bridgeOptionalStringToUnitCall_cptr = staticCFunction(
    ::native_bridgeOptionalStringToUnitCall
)

private fun native_bridgeOptionalStringToUnitCall(
    pointer: CPointer<out CPointed>,
    optionalString: CPointer<ByteVarOf<Byte>>
) {
    bridgeOptionalStringToUnitCall(pointer, optionalString)
}
