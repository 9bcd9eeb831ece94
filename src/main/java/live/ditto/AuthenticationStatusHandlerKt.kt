/*
 * Static C entry point for the authentication status callback: the receiver is the bridge context,
 * and both it and the status pointer are handed to RustBridge.bridge.
 */
@file:JvmName("AuthenticationStatusHandlerKt")

package live.ditto

import dittoffi.jvm.dittoffi_authentication_status

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer

import live.ditto.internal.ffi.RustBridge

internal fun CPointer<out CPointed>.bridgeAuthenticationStatusPointerToUnitCall(
    p1: CPointer<dittoffi_authentication_status>
) {
    RustBridge.bridge(this, p1)
}
