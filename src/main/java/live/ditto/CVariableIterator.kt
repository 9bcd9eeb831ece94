package live.ditto

import dittoffi.CIterable
import dittoffi.CPointerVarOf
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CVariable
import kotlinx.cinterop.pointed

public class CVariableIterator(receiver: CVariable) : Iterator<CVariable> {
    /**
     * The receiver must be a CIterable; any other CVariable fails the cast when the iterator is
     * built.
     */
    private val pointerIterator: Iterator<CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>> = receiver.let {
        PointerArrayIteratorFactory(
            (it as CIterable).array,
            it.size,
        )
    }

    override fun hasNext(): Boolean = pointerIterator.hasNext()

    override fun next(): CVariable {
        val pointer = pointerIterator.next()

        // Each element is the variable the slot points to, not the slot itself.
        return pointer.pointed
    }
}
