/*
 * Wraps invokeCustomLogCb as a C function pointer, so native code can pass a log level and a C
 * string message to Kotlin.
 */
@file:JvmName("StaticCFunction_invokeCustomLogCb_ktKt")

package live.ditto

import dittoffi.CLogLevel
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

internal val invokeCustomLogCb_cptr = staticCFunction(::native_invokeCustomLogCb)

private fun native_invokeCustomLogCb(logLevel: CLogLevel, message: CPointer<ByteVarOf<Byte>>): Unit {
  return invokeCustomLogCb(
    logLevel,
    message,
  )
}
