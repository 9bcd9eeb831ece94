/*
 * Passes the receiver and the byte pointer through to RustBridge.bridge unchanged.
 */
package live.ditto.internal.ffi

import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer

fun bridgeOptionalStringToUnitCall(receiver: CPointer<out CPointed>?, p1: CPointer<ByteVarOf<Byte>>) {
    RustBridge.bridge(receiver, p1)
}
