/*
 * Walks a C array of string pointers by address arithmetic and yields the address of each slot in
 * turn. It never dereferences a slot, so callers read it themselves.
 */
package live.ditto

import dittoffi.CPointerVarOf
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.interpretCPointer
import kotlinx.cinterop.rawValue

public class CPointerArrayIterator(
    private val size: Int,
    private val array: CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>
) : Iterator<CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>> {
    private var i = 0
    /**
     * Byte stride between slots. If a slot is 8 bytes and size is 3, next() yields array+0,
     * array+8 and array+16, then throws NoSuchElementException.
     */
    private val elementSize: Long = CPointerVarOf.size.toLong()
    override fun hasNext(): Boolean {
        return i < size
    }

    override fun next(): CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>> {
        if (!hasNext()) throw NoSuchElementException()
        val pointer = interpretCPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>(array.rawValue + i * elementSize)
            ?: throw IllegalStateException("unsafePlus does not expect null pointers.")
        i++
        return pointer
    }
}
