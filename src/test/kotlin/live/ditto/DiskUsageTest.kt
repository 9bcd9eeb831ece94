/*
 * Checks the disk-usage tree of the persistence directory, both as a one-shot `exec` result and
 * through observers. `find` searches a tree for a relative path, and `awaitItem` drains observer
 * events until one of them holds the path. The observer test checks three things: the tree arrives
 * at once, a new event follows a file change, and nothing arrives after the handle is closed.
 */
package live.ditto

import live.ditto.java.DefaultJavaDittoDependencies
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class DiskUsageTest {
    @TempDir
    lateinit var dir: File

    /**
     * Searches depth first and returns this node or the first match among its children. Entries
     * with null `childItems` end the recursion.
     */
    private fun DiskUsageItem.find(path: String): DiskUsageItem? =
        if (this.path == path) this else childItems?.firstNotNullOfOrNull { it.find(path) }

    /** The first event holding [path], waiting a few seconds at most. */
    private fun LinkedBlockingQueue<DiskUsageItem>.awaitItem(path: String): DiskUsageItem {
        // Skips events that lack the path. If no event comes within 5 seconds, `!!` fails the test
        // with a `NullPointerException`.
        while (true) poll(5, TimeUnit.SECONDS)!!.find(path)?.let { return it }
    }

    @Test
    fun execGivesTheTreeOfThePersistenceDirectory() {
        Ditto(DefaultJavaDittoDependencies(dir)).use { ditto ->
            File(ditto.persistenceDirectory, "sub").mkdir()
            File(ditto.persistenceDirectory, "sub/blob").writeBytes(ByteArray(100))
            val root = ditto.diskUsage.exec
            assertEquals(FileSystemType.DIRECTORY, root.type)
            assertEquals("", root.path)
            // A directory's size is the sum of its children's sizes. For example, `sub` holds only
            // the 100-byte blob, so `sub` is 100.
            assertEquals(root.childItems!!.sumOf { it.sizeInBytes }, root.sizeInBytes)
            assertEquals(DiskUsageItem(FileSystemType.FILE, "sub/blob", 100, null), root.find("sub/blob"))
            assertEquals(100, root.find("sub")!!.sizeInBytes)
        }
    }

    @Test
    fun observersGetTheTreeAtOnceAndOnChangeUntilClosed() {
        Ditto(DefaultJavaDittoDependencies(dir)).use { ditto ->
            val events = LinkedBlockingQueue<DiskUsageItem>()
            val handle = ditto.diskUsage.observe { events.put(it) }
            // The first event arrives without any change being made, so it shows the tree before
            // `grown` exists.
            assertNull(events.poll(5, TimeUnit.SECONDS)!!.find("grown"))
            File(ditto.persistenceDirectory, "grown").writeBytes(ByteArray(10))
            assertEquals(10, events.awaitItem("grown").sizeInBytes)

            val viaCallback = LinkedBlockingQueue<DiskUsageItem>()
            // `use` closes this second observer once its first event has been checked.
            ditto.diskUsage.observe(DiskUsageCallback { viaCallback.put(it) }).use {
                assertNotNull(viaCallback.poll(5, TimeUnit.SECONDS)!!.find("grown"))
            }
            // After the first handle is closed, rewriting the file to 20 bytes must produce no
            // event within one second.
            handle.close()
            File(ditto.persistenceDirectory, "grown").writeBytes(ByteArray(20))
            assertNull(events.poll(1, TimeUnit.SECONDS))
        }
    }
}
