/*
 * Provides a C function pointer that native code calls with a receiver, a ConditionSource and a
 * TransportCondition; the target forwards all three to
 * bridgeConditionSourceAndConditionToUnitCall.
 */
package live.ditto

import dittoffi.ConditionSource
import dittoffi.TransportCondition
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.staticCFunction

/**
 * Each read of this property evaluates staticCFunction again.
 */
@OptIn(ExperimentalForeignApi::class)
val bridgeConditionSourceAndConditionToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, ConditionSource, TransportCondition) -> Unit>>
    get() = staticCFunction(::native_bridgeConditionSourceAndConditionToUnitCall)

/**
 * Unlike the struct-valued bridges, these parameters need no cast.
 */
@OptIn(ExperimentalForeignApi::class)
private fun native_bridgeConditionSourceAndConditionToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: ConditionSource,
    p2: TransportCondition,
) {
    // The nullable receiver goes through as is.
    bridgeConditionSourceAndConditionToUnitCall(receiver, p1, p2)
}
