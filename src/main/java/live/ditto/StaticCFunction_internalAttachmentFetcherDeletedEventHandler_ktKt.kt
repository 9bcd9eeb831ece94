/*
 * Exposes internalAttachmentFetcherDeletedEventHandler to native code as a C function pointer.
 * staticCFunction needs a non-capturing top-level function, so the private wrapper only forwards
 * the receiver.
 */
@file:JvmName("StaticCFunction_internalAttachmentFetcherDeletedEventHandler_ktKt")

package live.ditto

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

internal val internalAttachmentFetcherDeletedEventHandler_cptr = staticCFunction(::native_internalAttachmentFetcherDeletedEventHandler)

private fun native_internalAttachmentFetcherDeletedEventHandler(receiver: CPointer<out CPointed>): Unit {
  return internalAttachmentFetcherDeletedEventHandler(
    receiver,
  )
}
