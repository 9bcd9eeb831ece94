/*
 * Turns a C vector of string pointers into Kotlin values. CVariableIterator casts the struct to
 * CIterable, takes its array and size, and walks the slot addresses through
 * PointerArrayIteratorFactory, dereferencing each one. The toKString extension reads each slot's
 * pointer as a Kotlin string inside useContents.
 */
package live.ditto

import dittoffi.CIterable
import dittoffi.CPointerVarOf
import dittoffi.Vector
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.CVariable
import kotlinx.cinterop.pointed
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents

/**
 * Copies the vector's C strings into Kotlin strings, in order.
 */
@Suppress("UNCHECKED_CAST")
internal fun CValue<Vector<CPointerVarOf<CPointer<ByteVar>>>>.toKString(): List<String> = useContents {
    // A null string pointer in any slot throws NullPointerException through !!. The list is built
    // inside useContents because the struct copy lives only for that block.
    CVariableIterator(this).asSequence().map { (it as CPointerVarOf<CPointer<ByteVar>>).value!!.toKString() }.toList()
}

public class CVariableIterator(receiver: CVariable) : Iterator<CVariable> {
    /**
     * The receiver must be a CIterable, or the cast throws ClassCastException when the iterator is
     * constructed.
     */
    private val pointerIterator: Iterator<CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>> = receiver.let {
        PointerArrayIteratorFactory(
            (it as CIterable<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>).array,
            it.size,
        )
    }

    override fun hasNext(): Boolean = pointerIterator.hasNext()

    override fun next(): CVariable {
        val pointer = pointerIterator.next()

        return pointer.pointed
    }
}
