/*
 * Builds a CPointerArrayIterator from an array pointer and an element count, as a Function2 object
 * that CVariableIterator calls like a function. The argument order is array then size.
 */
package live.ditto

import dittoffi.CPointerVarOf
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointer

public object PointerArrayIteratorFactory :
    Function2<CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>, Int, CPointerArrayIterator> {
    override fun invoke(
        array: CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>,
        size: Int,
    ): CPointerArrayIterator = CPointerArrayIterator(
        size = size,
        array = array,
    )
}
