/*
 * Exposes one public top-level function under the JVM class name DittoStoreObserverKt. It forwards
 * a receiver pointer and a change handler with query result to RustBridge.bridge.
 */
@file:JvmName("DittoStoreObserverKt")

package live.ditto

import dittoffi.ChangeHandlerWithQueryResult
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import live.ditto.internal.ffi.RustBridge

public fun bridgeChangeHandlerWithQueryResultToUnitCall(
    receiver: CPointer<out CPointed>?,
    handler: CValue<ChangeHandlerWithQueryResult>,
) {
    RustBridge.bridge(receiver, handler)
}
