/*
 * Publishes a C function pointer for native code that delivers a receiver and a
 * ChangeHandlerWithQueryResult struct value. The target retypes the struct from its JVM-package
 * binding and hands both values to bridgeChangeHandlerWithQueryResultToUnitCall.
 */
package live.ditto

import dittoffi.ChangeHandlerWithQueryResult
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.staticCFunction

/**
 * The reference given to staticCFunction must not capture state, which is why a private top-level
 * function is used.
 */
@OptIn(ExperimentalForeignApi::class)
val bridgeChangeHandlerWithQueryResultToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>>
    get() = staticCFunction(::native_bridgeChangeHandlerWithQueryResultToUnitCall)

// Adapts the JVM-side struct value to the common type expected by the bridge.
@OptIn(ExperimentalForeignApi::class)
private fun native_bridgeChangeHandlerWithQueryResultToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: CValue<dittoffi.jvm.ChangeHandlerWithQueryResult>,
) {
    // Only the static type argument of CValue changes here; the struct value itself is handed on.
    bridgeChangeHandlerWithQueryResultToUnitCall(receiver, p1 as CValue<ChangeHandlerWithQueryResult>)
}
