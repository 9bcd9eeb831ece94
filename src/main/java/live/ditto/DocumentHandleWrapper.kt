/*
 * Frees the native document pointer it holds when the garbage collector finalizes the wrapper.
 */
package live.ditto

import dittoffi.ditto_document_free
import dittoffi.jvm.CDocument
import kotlinx.cinterop.CPointer

internal class DocumentHandleWrapper(val docPtr: CPointer<CDocument>) {
    protected fun finalize() {
        ditto_document_free(docPtr)
    }
}
