/*
 * Yields a pointer to each element of a native ULong array, in index order up to size.
 */
package live.ditto

import kotlinx.cinterop.CPointer
import kotlinx.cinterop.ULongVarOf
import kotlinx.cinterop.typeOf
import kotlinx.cinterop.unsafePlus

class ElementPointerIterator(private val size: Int, private val array: CPointer<ULongVarOf<ULong>>) : Iterator<CPointer<ULongVarOf<ULong>>> {
    private var i = 0
    private val elementSize = typeOf<ULongVarOf<ULong>>().size

    override fun hasNext(): Boolean = i < size

    override fun next(): CPointer<ULongVarOf<ULong>> {
        if (!hasNext()) throw NoSuchElementException()

        // The offset is i times the element byte size, and i advances only after the pointer is
        // computed.
        return array.unsafePlus(i * elementSize).also { i++ }
    }
}
