// Stand-in for the native core's logger and log export.
package dittoffi

import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue

/** The logger needs no set-up; calling this again does nothing. */
fun ditto_logger_init() {}

fun ditto_logger_emoji_headings_enabled_get(): Boolean = throw NotImplementedError("issue [D]")

fun ditto_logger_emoji_headings_enabled(enabled: Boolean): Unit = throw NotImplementedError("issue [D]")

fun ditto_logger_enabled_get(): Boolean = throw NotImplementedError("issue [D]")

fun ditto_logger_enabled(enabled: Boolean): Unit = throw NotImplementedError("issue [D]")

fun ditto_logger_minimum_log_level_get(): CLogLevel = throw NotImplementedError("issue [D]")

fun ditto_logger_minimum_log_level(log_level: CLogLevel): Unit = throw NotImplementedError("issue [D]")

fun ditto_logger_set_log_file(log_file: String?): Byte = throw NotImplementedError("issue [D]")

fun ditto_logger_set_custom_log_cb(custom_log_cb: CPointer<CFunction<(CLogLevel, CPointer<ByteVar>) -> Unit>>?): Unit =
    throw NotImplementedError("issue [D]")

fun ditto_log(level: CLogLevel, msg: String) {
    // Issue [D]: the log pipeline.
}

fun dittoffi_logger_try_export_to_file_async(
    dest_path: String,
    on_completion: CValue<BoxDynFnMut1_void_dittoffi_result_uint64>,
): Unit = throw NotImplementedError("issue [D]")
