/*
 * Exercises the process-wide logger: a custom callback that receives level and message, a
 * minimum-level filter, a log file target, console output, and export of recent lines to a file.
 * The logger settings are global, so each test changes them freely. The AfterEach hook then resets
 * the settings these tests touch: no callback, no file, INFO level, enabled, and emoji headings
 * on.
 */
package live.ditto

import kotlinx.coroutines.runBlocking
import live.ditto.java.DefaultJavaDittoDependencies
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LoggingTest {
    @TempDir
    lateinit var dir: File

    @AfterEach
    fun restore() {
        DittoLogger.unsetCustomLogCallback()
        // Passing null detaches the log file; logFileAndConsoleReceiveLines relies on this when it
        // checks that later lines no longer reach the file.
        DittoLogger.setLogFile(null)
        DittoLogger.minimumLogLevel = DittoLogLevel.INFO
        DittoLogger.enabled = true
        DittoLogger.emojiLogLevelHeadingsEnabled = true
    }

    @Test
    fun customCallbackSeesMessagesAtOrAboveTheLevel() {
        val seen = mutableListOf<Pair<DittoLogLevel, String>>()
        DittoLogger.minimumLogLevel = DittoLogLevel.DEBUG
        DittoLogger.setCustomLogCallback { level, message ->
            seen += level to message
            // Logging from inside the callback is the point of this line: the later check that no
            // "Echo" message was seen shows such a nested call is not fed back into the callback.
            DittoLog.i("Echo", "logged from the callback")
        }
        // Creating and closing an instance emits a DEBUG line starting "DittoBase: Ditto
        // directory". It reaches the callback only because the level was lowered to DEBUG above.
        Ditto(DefaultJavaDittoDependencies(dir)).close()
        assertTrue(seen.any { it.first == DittoLogLevel.DEBUG && it.second.startsWith("DittoBase: Ditto directory") }, "$seen")
        assertTrue(seen.none { it.second.startsWith("Echo") })

        DittoLogger.minimumLogLevel = DittoLogLevel.WARNING
        seen.clear()
        DittoLog.i("T", "below")
        DittoLog.w("T", "above")
        // Messages arrive formatted as "tag: message." with a trailing period, so w("T", "above")
        // becomes "T: above.". The INFO call is dropped by the WARNING floor.
        assertEquals(listOf(DittoLogLevel.WARNING to "T: above."), seen)

        val viaInterface = mutableListOf<String>()
        DittoLogger.setCustomLogCallback(object : DittoLogCallback {
            override fun log(level: DittoLogLevel, message: String) {
                viaInterface += message
            }
        })
        DittoLog.e("T", "error")
        // Once the callback is unset, the second error must not reach it, so the list holds only
        // the first message.
        DittoLogger.unsetCustomLogCallback()
        DittoLog.e("T", "unset")
        assertEquals(listOf("T: error."), viaInterface)
    }

    @Test
    fun logFileAndConsoleReceiveLines() {
        val file = File(dir, "ditto.log")
        DittoLogger.setLogFile(file.path)
        DittoLog.w("T", "to file")
        DittoLogger.setLogFile(null)
        DittoLog.w("T", "after")
        assertTrue(file.readText().contains("T: to file."))
        assertFalse(file.readText().contains("T: after."))
        // The parent directory "missing" does not exist, so setting the file fails with
        // IOException instead of creating it.
        assertFailsWith<IOException> { DittoLogger.setLogFile(File(dir, "missing/ditto.log").path) }

        val out = ByteArrayOutputStream()
        val console = System.out
        // Console output is captured by swapping System.out; the finally block puts the original
        // back even if a log call throws.
        System.setOut(PrintStream(out, true))
        try {
            DittoLog.w("T", "shown")
            // Disabling the logger suppresses console output for every call after it.
            DittoLogger.enabled = false
            DittoLog.w("T", "hidden")
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString().contains("T: shown."))
        assertFalse(out.toString().contains("T: hidden."))
    }

    @Test
    fun exportWritesRecentLines() {
        DittoLog.w("T", "exported")
        val file = File(dir, "export.log")
        val written = runBlocking { DittoLogger.exportToFile(file.path) }
        // exportToFile returns the byte count as ULong, while the blocking variant returns a
        // BigInteger; each is checked against the length of its file.
        assertEquals(file.length().toULong(), written)
        assertTrue(file.readText().contains("T: exported."))
        val other = File(dir, "blocking.log")
        val blocking = DittoLogger._exportToFileBlocking(other.path)
        assertEquals(other.length().toBigInteger(), blocking)

        // Exporting onto an existing file fails with IoAlreadyExists, while a path whose directory
        // is missing fails with IoNotFound.
        val exists = assertFailsWith<DittoError.IoError> { DittoLogger._exportToFileBlocking(file.path) }
        assertIs<DittoError.IoErrorReason.IoAlreadyExists>(exists.reason)
        val missing = assertFailsWith<DittoError.IoError> { runBlocking { DittoLogger.exportToFile(File(dir, "no/x.log").path) } }
        assertIs<DittoError.IoErrorReason.IoNotFound>(missing.reason)
    }
}
