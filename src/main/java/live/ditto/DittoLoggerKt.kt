/*
 * Glue between native callbacks and Kotlin: a C log callback forwards each message to the custom
 * logger, a bridge hands async uint64 results to RustBridge, and extensions split such results
 * into a value or an error.
 */
package live.ditto

import dittoffi.*
import kotlinx.cinterop.*
import live.ditto.internal.ffi.RustBridge

/**
 * Global C callback passed to the Ditto logger for custom logging.
 */
@OptIn(ExperimentalForeignApi::class)
fun invokeCustomLogCb(logLevel: CLogLevel, message: CPointer<ByteVar>) {
    try {
        DittoLogger.InternalDittoLogger.ffiCustomLog(logLevel, message.toKString())
    } catch (t: Throwable) {
        // Exceptions are printed here rather than thrown back into the native caller.
        println("[LoggerCb] ffiCustomLog: Custom log callback threw an exception: $t")
    } finally {
        // The native message is freed whether or not the callback threw.
        ditto_c_string_free(message)
    }
}

@OptIn(ExperimentalForeignApi::class)
fun bridgeDittoffiResultULongToUnitCall(
    receiver: CPointer<out CPointed>, p1: CValue<dittoffi_result_uint64>
) {
    RustBridge.bridge(receiver, p1)
}

@OptIn(ExperimentalForeignApi::class)
@Throws(DittoError::class)
fun dittoffi_result_uint64.fromFfi(): ULong {
    error?.let { throw DittoError.fromFfi(it) }
    return success_s
}

@OptIn(ExperimentalForeignApi::class)
val dittoffi_result_uint64.isError: DittoError?
    @Throws(DittoError::class)
    get() {
        error?.let {
            return DittoError.fromFfi(it)
        }
        return null
    }
