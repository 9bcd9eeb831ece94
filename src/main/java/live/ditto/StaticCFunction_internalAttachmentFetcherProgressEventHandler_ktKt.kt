/*
 * Exposes internalAttachmentFetcherProgressEventHandler to native code as a C function pointer.
 * The private top-level wrapper exists because staticCFunction accepts no capturing lambda, and it
 * passes the receiver, downloaded bytes and total bytes on unchanged.
 */
@file:JvmName("StaticCFunction_internalAttachmentFetcherProgressEventHandler_ktKt")

package live.ditto

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

internal val internalAttachmentFetcherProgressEventHandler_cptr =
        staticCFunction(::native_internalAttachmentFetcherProgressEventHandler)

private fun native_internalAttachmentFetcherProgressEventHandler(
        receiver: CPointer<out CPointed>,
        downloadedBytes: ULong,
        totalBytes: ULong
): Unit {
  return internalAttachmentFetcherProgressEventHandler(
          receiver,
          downloadedBytes,
          totalBytes,
  )
}
