/*
 * Supports live queries at the native boundary: a sentinel id, wrappers that pass callback
 * parameters to the bridge and wrap a signal-next lambda, and a reader that copies a native index
 * array and then frees it.
 */
@file:JvmName("DittoLiveQueryKt")

package live.ditto

import dittoffi.CIterable
import dittoffi.DynamicArray
import dittoffi.c_cb_params
import dittoffi.ditto_free_indices
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.CVariable
import kotlinx.cinterop.ULongVarOf
import kotlinx.cinterop.readValue
import kotlinx.cinterop.pointed
import live.ditto.internal.ffi.RustBridge

/**
 * Sentinel id of -1 for a live query that has no id yet.
 */
const val LIVE_QUERY_ID_NOT_ASSIGNED: Int = -1

internal fun bridgeCCbParamsToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: CValue<c_cb_params>
): Unit = RustBridge.bridge(receiver, p1)

internal fun wrapSignalNext(signalNext: () -> Unit): SignalNextCallbackImp = SignalNextCallbackImp(signalNext)

/** Reads the indices out of the native array, then frees the native array. */
internal fun indexesFrom(boxedIndexedValue: DynamicArray<ULongVarOf<ULong>>): List<Int> {
    class PointerIterator(receiver: CVariable) : Iterator<ULongVarOf<ULong>> {
        private val pointerIterator: Iterator<CPointer<ULongVarOf<ULong>>>

        init {
            val iterable: CIterable<ULongVarOf<ULong>> = receiver as CIterable<ULongVarOf<ULong>>
            pointerIterator = ElementPointerIterator(iterable.size, iterable.array)
        }

        override fun hasNext(): Boolean {
            return pointerIterator.hasNext()
        }

        override fun next(): ULongVarOf<ULong> {
            return pointerIterator.next().pointed
        }
    }

    // The toList and map run to completion here, so every index is copied into Kotlin memory
    // before the native array is released below.
    val indices = PointerIterator(boxedIndexedValue).asSequence().toList().map { it.value.toInt() }
    // This must come after the copy, because freeing first would leave the iterator reading
    // released memory.
    ditto_free_indices(boxedIndexedValue.readValue())
    return indices
}
