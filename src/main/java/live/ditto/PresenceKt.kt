@file:JvmName("PresenceKt")

package live.ditto

import dittoffi.jvm.dittoffi_connection_request
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import live.ditto.internal.ffi.RustBridge

/**
 * Native entry point for connection requests; forwards them to the bridge identified by receiver.
 */
internal fun bridgeDittoffiConnectionRequestPointerToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: CPointer<dittoffi_connection_request>,
) = RustBridge.bridge(receiver, p1)
