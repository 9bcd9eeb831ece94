package live.ditto

import dittoffi.*
import kotlinx.cinterop.*
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import live.ditto.internal.ffi.RustBridge
import java.io.IOException
import java.math.BigInteger

/**
 * Logging functionality related to Ditto SDK
 */
object DittoLogger {
    object InternalDittoLogger {
        /**
         * A callback used to provide custom logging
         */
        private var logCb: ((DittoLogLevel, String) -> Unit)? = null

        /**
         * Setting a callback stores it before registering the native hook, so the first native
         * call already finds it; passing null unregisters the hook before clearing it.
         */
        fun setCustomLogCallback(logCallback: ((DittoLogLevel, String) -> Unit)?) {
            if (logCallback != null) {
                // Assigned before registering because the native side may log at once, and a
                // message that finds no callback is dropped.
                this.logCb = logCallback
                registerCustomLogCb()
            } else {
                // Unregistered first so the native side stops calling in before the callback is
                // cleared; any message in between is dropped because ffiCustomLog skips a null
                // callback.
                unregisterCustomLogCb()
                this.logCb = null
            }
        }

        private fun registerCustomLogCb() {
            // staticCFunction can only wrap a top-level function that captures nothing, so the
            // user callback is kept in logCb and looked up on every call.
            ditto_logger_set_custom_log_cb(staticCFunction(::invokeCustomLogCb))
        }

        private fun unregisterCustomLogCb() {
            ditto_logger_set_custom_log_cb(null)
        }

        /**
         * Invokes the user-provided custom logging callback with the given log level and message
         *
         * Invokes the user-provided callback, if it exists. If the callback throws an exception, it is
         * rethrown wrapped in a [DittoError.UnknownError].
         *
         * @param[cLogLevel] The log level to pass to the custom logging callback
         * @param[msg] The message to pass to the custom logging callback
         */
        fun ffiCustomLog(cLogLevel: CLogLevel, msg: String) {
            logCb?.let {
                try {
                    it(DittoLogLevel.fromCLogLevel(cLogLevel), msg)
                } catch (t: Throwable) {
                    // The wrapped error is caught and printed in invokeCustomLogCb, so it never
                    // unwinds into native code.
                    throw DittoError.UnknownError("${TAG}: " + "User-provided custom log callback threw an exception: " + t)
                }
            }
        }

        const val TAG = "InternalDittoLogger"
    }

    /**
     * Runs on the first access to DittoLogger, so the native logger is set up before any property
     * or method below touches it.
     */
    init {
        ditto_logger_init()
    }

    private val internalLogger = InternalDittoLogger

    /**
     * Determines whether or not log level headings should be marked with emojis
     */
    @JvmStatic
    var emojiLogLevelHeadingsEnabled: Boolean
        get() = ditto_logger_emoji_headings_enabled_get()
        set(newValue) {
            ditto_logger_emoji_headings_enabled(newValue)
        }

    /**
     * Enables or disables the logging of messages from Ditto to stdout/stderr
     */
    @JvmStatic
    var enabled: Boolean
        /// Whether or not logging is currently enabled
        get() = ditto_logger_enabled_get()
        set(newValue) {
            ditto_logger_enabled(newValue)
        }

    /**
     * Set the minimum level at which messages from Ditto will be logged
     */
    @JvmStatic
    var minimumLogLevel: DittoLogLevel
        /// Returns the current minimum log level
        get() = DittoLogLevel.fromCLogLevel(ditto_logger_minimum_log_level_get())
        set(newValue) {
            ditto_logger_minimum_log_level(newValue.toCLogLevel())
        }

    /**
     * Suspends until the native export reports back, then returns the number of bytes written or
     * throws the reported DittoError.
     */
    suspend fun exportToFile(path: String): ULong {
        return suspendCoroutine { continuation ->
            val rustBridge = RustBridge(
                staticCFunction(::bridgeDittoffiResultULongToUnitCall),
                { result: CValue<dittoffi_result_uint64> ->
                    result.useContents {
                        // The error is checked first; fromFfi would throw it instead of letting it
                        // reach the continuation.
                        val maybeError = isError
                        if (maybeError != null) {
                            continuation.resumeWithException(maybeError)
                        } else {
                            continuation.resume(fromFfi())
                        }
                    }
                })
            // The handler is built from the bridge's own context, function and free function, so
            // the native side can call back into the continuation above.
            rustBridge.performRustCall {
                val handler = BoxDynFnMut1_void_dittoffi_result_uint64.cValue(context, kotlinFunction, freeFunction)
                dittoffi_logger_try_export_to_file_async(path, handler)
            }
        }
    }


    /**
     * Exports recent logs to a given file path, blocking until the export has finished.
     *
     * @return the number of bytes written.
     */
    @JvmStatic
    @JvmName("exportToFile")
    @Throws(DittoError::class)
    fun _exportToFileBlocking(path: String): BigInteger {
        // Blocks the calling thread until the export completes; a DittoError from the export
        // reaches the caller unchanged.
        val byteCount = runBlocking { exportToFile(path) }
        // Java has no unsigned long, so the count is returned as BigInteger to keep the full
        // range, e.g. 18446744073709551615 instead of -1.
        return byteCount.toBigInteger()
    }

    /**
     * If set, the logs are to be written to the specified text file.
     *
     * - Parameter logFile: A path to the logfile that will be used
     * to write logs to. If null, disable writing to the logfile.
     *
     * - Throws: [IOException] if the logfile could not be set.
     *
     * - Important: The logging backend is global, so the specified file-path is *not*
     * actually Ditto-instance-specific: each call to this method shall supersede
     * the logging target for all Ditto instances of the entire process (or until
     * another call to this method is made).
     */
    @JvmStatic
    fun setLogFile(logFile: String?) {
        val successfullySetLogFile = ditto_logger_set_log_file(logFile)
        // Only -1 signals failure; the reason is then read with ditto_error_message.
        if (successfullySetLogFile == (-1).toByte()) {
            throw IOException("Failed to set the logfile to `${logFile}`: " + ditto_error_message()?.toKString())
        }
    }

    /**
     * Sets a custom log callback to handle all Ditto Rust SDK logging.
     *
     * The main use of a custom logging callback is to send Ditto logs to an application-specific
     * logging service like splunk, elasticsearch, etc.
     *
     * The [logCallback] is called every time that logging occurs. It is recommended that you perform
     * as little work as possible in the custom logging callback.
     *
     * Use the [unsetCustomLogCallback] method to unset the custom logging callback.
     *
     * @param[logCallback] The function to call whenever a log statement needs to be handled.
     */
    fun setCustomLogCallback(logCallback: ((DittoLogLevel, String) -> Unit)?) {
        InternalDittoLogger.setCustomLogCallback(logCallback)
    }

    /**
     * @param[logCb] - The [DittoLogCallback] callback for custom logging.
     */
    @JvmStatic
    fun setCustomLogCallback(logCb: DittoLogCallback) = setCustomLogCallback { dittoLogLevel, s ->
        logCb.log(
            dittoLogLevel, s
        )
    }

    /**
     * Unsets a custom log callback to handle all Ditto Rust SDK logging that was previously set using
     * [DittoLogger.setCustomLogCallback].
     */
    @JvmStatic
    fun unsetCustomLogCallback() {
        // Null makes the internal logger unregister the native hook and clear the callback.
        setCustomLogCallback(null)
    }

    /**
     * Invokes the user-provided custom logging callback
     * @param[cLogLevel] The log level to pass to the custom logging callback
     * @param[msg] The message to pass to the custom logging callback
     */
    @Deprecated("Use DittoLog to write messages to the Ditto log.", ReplaceWith("DittoLog.i(\"TAG\", msg)", "live.ditto.DittoLog"))
    fun ffiCustomLog(cLogLevel: CLogLevel, msg: String) {
        InternalDittoLogger.ffiCustomLog(cLogLevel, msg)
    }
}
