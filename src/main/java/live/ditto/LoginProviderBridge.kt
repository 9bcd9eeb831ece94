/*
 * Bridge entry point that passes a native receiver pointer and a UInt argument to RustBridge.
 */
@file:JvmName("LoginProviderKt")

package live.ditto

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import live.ditto.internal.ffi.RustBridge

internal fun bridgeUIntToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: UInt,
) {
    RustBridge.bridge(receiver, p1)
}
