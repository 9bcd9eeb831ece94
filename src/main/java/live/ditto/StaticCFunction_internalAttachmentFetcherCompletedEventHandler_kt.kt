/*
 * Gives native code a C function pointer whose calls pass the receiver and attachment handle
 * pointer unchanged to internalAttachmentFetcherCompletedEventHandler.
 */
package live.ditto

import dittoffi.jvm.AttachmentHandle
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

/**
 * Initialised once as a top-level property, so every read yields the same function pointer.
 */
val internalAttachmentFetcherCompletedEventHandler_cptr: CPointer<CFunction<(CPointer<out CPointed>, CPointer<AttachmentHandle>) -> Unit>> =
    staticCFunction(::native_internalAttachmentFetcherCompletedEventHandler)

private fun native_internalAttachmentFetcherCompletedEventHandler(
    receiver: CPointer<out CPointed>,
    attachmentHandle: CPointer<AttachmentHandle>,
) {
    internalAttachmentFetcherCompletedEventHandler(receiver, attachmentHandle)
}
