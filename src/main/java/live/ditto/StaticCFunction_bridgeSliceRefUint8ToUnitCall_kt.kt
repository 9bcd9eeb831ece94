package live.ditto

import dittoffi.DynamicArray
import dittoffi.jvm.slice_ref_uint8
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVarOf
import kotlinx.cinterop.staticCFunction

val bridgeSliceRefUint8ToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>> =
    staticCFunction(::native_bridgeSliceRefUint8ToUnitCall)

// The native side hands over a raw byte slice; the handler expects it as a dynamic array.
private fun native_bridgeSliceRefUint8ToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CValue<slice_ref_uint8>,
) {
    // CValue type arguments are erased, so this cast neither checks nor converts; slice_ref_uint8
    // must match the byte DynamicArray's layout.
    bridgeSliceRefUint8ToUnitCall(receiver, p1 as CValue<DynamicArray<UByteVarOf<UByte>>>)
}
