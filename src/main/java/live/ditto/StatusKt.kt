/*
 * Forwards a native receiver pointer, a condition source and a transport condition to
 * RustBridge.bridge from a plain top-level function.
 */
@file:JvmName("StatusKt")

package live.ditto

import dittoffi.ConditionSource
import dittoffi.TransportCondition
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import live.ditto.internal.ffi.RustBridge

fun bridgeConditionSourceAndConditionToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: ConditionSource,
    p2: TransportCondition,
): Unit {
  return RustBridge.bridge(
    receiver,
    p1,
    p2,
  )
}
