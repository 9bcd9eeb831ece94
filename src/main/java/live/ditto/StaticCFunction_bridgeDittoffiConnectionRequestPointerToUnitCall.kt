/*
 * Supplies a C function pointer that native code invokes with a receiver and a pointer to a
 * connection request; its target forwards both to
 * bridgeDittoffiConnectionRequestPointerToUnitCall.
 */
package live.ditto

import dittoffi.jvm.dittoffi_connection_request
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.staticCFunction

/**
 * The request type is imported from its JVM binding, so the pointer type matches the bridge
 * without casting.
 */
@OptIn(ExperimentalForeignApi::class)
val bridgeDittoffiConnectionRequestPointerToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<dittoffi_connection_request>) -> Unit>>
    get() = staticCFunction(::native_bridgeDittoffiConnectionRequestPointerToUnitCall)

/**
 * The request pointer is declared non-null, so native callers must always supply one.
 */
@OptIn(ExperimentalForeignApi::class)
private fun native_bridgeDittoffiConnectionRequestPointerToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: CPointer<dittoffi_connection_request>,
) {
    bridgeDittoffiConnectionRequestPointerToUnitCall(receiver, p1)
}
