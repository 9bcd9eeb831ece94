package live.ditto

import dittoffi.dittoffi_result_uint64
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.staticCFunction

val bridgeDittoffiResultULongToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_uint64>) -> Unit>> =
    staticCFunction(::native_bridgeDittoffiResultULongToUnitCall)

// The native side hands over the JVM binding type; the handler expects the shared FFI type.
private fun native_bridgeDittoffiResultULongToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CValue<dittoffi.jvm.dittoffi_result_uint64>,
) {
    // CValue type arguments are erased, so this cast neither checks nor converts; both result
    // structs must share one layout.
    bridgeDittoffiResultULongToUnitCall(receiver, p1 as CValue<dittoffi_result_uint64>)
}
