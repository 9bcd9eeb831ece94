// Stand-in for the native core's logger and log export.
package dittoffi

import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.useContents
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Instant
import kotlin.concurrent.thread

/** The process-wide logger: its settings, log file, custom callback and the recent lines the export writes. */
private object Logger {
    @Volatile var enabled = true
    @Volatile var level = CLogLevel.Info
    @Volatile var emoji = true
    var file: Writer? = null
    var callback: CPointer<CFunction<(CLogLevel, CPointer<ByteVar>) -> Unit>>? = null
    val recent = ArrayDeque<String>()
    /** Set while this thread runs the custom callback, so what it logs doesn't reach it again. */
    val inCallback = ThreadLocal<Boolean>()
}

private const val RECENT_LINES = 1000

private val EMOJI = listOf("❌", "⚠️", "ℹ️", "🐛", "🔍")

/** The logger needs no set-up; calling this again does nothing. */
fun ditto_logger_init() {}

fun ditto_logger_emoji_headings_enabled_get(): Boolean = Logger.emoji

fun ditto_logger_emoji_headings_enabled(enabled: Boolean) {
    Logger.emoji = enabled
}

fun ditto_logger_enabled_get(): Boolean = Logger.enabled

fun ditto_logger_enabled(enabled: Boolean) {
    Logger.enabled = enabled
}

fun ditto_logger_minimum_log_level_get(): CLogLevel = Logger.level

fun ditto_logger_minimum_log_level(log_level: CLogLevel) {
    Logger.level = log_level
}

/** Appends the log lines to [log_file] from now on (null stops it); -1 when the file can't be opened. */
fun ditto_logger_set_log_file(log_file: String?): Byte {
    val writer = try {
        log_file?.let { FileOutputStream(it, true).writer() }
    } catch (e: IOException) {
        return legacyFailure(-1, "Can't open the log file: ${e.message}").toByte()
    }
    synchronized(Logger) {
        Logger.file?.close()
        Logger.file = writer
    }
    return 0
}

fun ditto_logger_set_custom_log_cb(custom_log_cb: CPointer<CFunction<(CLogLevel, CPointer<ByteVar>) -> Unit>>?) {
    synchronized(Logger) { Logger.callback = custom_log_cb }
}

/** Logs [msg] if [level] passes the filter: console (when enabled), log file, recent lines and custom callback. */
fun ditto_log(level: CLogLevel, msg: String) {
    if (level > Logger.level) return
    val line = "${Instant.now()} ${level.name.uppercase()} $msg"
    val callback = synchronized(Logger) {
        if (Logger.enabled) println(if (Logger.emoji) "${EMOJI[level.ordinal]} $line" else line)
        Logger.file?.run { write(line + "\n"); flush() }
        Logger.recent.addLast(line)
        if (Logger.recent.size > RECENT_LINES) Logger.recent.removeFirst()
        Logger.callback
    }
    if (callback == null || Logger.inCallback.get() == true) return
    Logger.inCallback.set(true)
    try {
        callback(level, cString(msg))
    } finally {
        Logger.inCallback.remove()
    }
}

/** Writes the recent lines to the new file [dest_path] on another thread, then reports the byte count. */
fun dittoffi_logger_try_export_to_file_async(
    dest_path: String,
    on_completion: CValue<BoxDynFnMut1_void_dittoffi_result_uint64>,
) {
    val bytes = synchronized(Logger) { Logger.recent.joinToString("") { "$it\n" } }.toByteArray()
    thread(name = "ditto-log-export", isDaemon = true) {
        val result = cValue<dittoffi_result_uint64> {
            try {
                Files.write(Paths.get(dest_path), bytes, StandardOpenOption.CREATE_NEW)
                success_s = bytes.size.toULong()
            } catch (e: IOException) {
                val code = when (e) {
                    is FileAlreadyExistsException -> dittoffi_error_code.IoAlreadyExists
                    is NoSuchFileException -> dittoffi_error_code.IoNotFound
                    is AccessDeniedException -> dittoffi_error_code.IoPermissionDenied
                    else -> dittoffi_error_code.IoOperationFailed
                }
                error = ffiError(code, "Can't export the logs to $dest_path: $e")
            }
        }
        on_completion.useContents {
            call!!(env_ptr!!, result)
            free!!(env_ptr!!)
        }
    }
}
