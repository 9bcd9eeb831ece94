// Stand-in for the native core's disk usage.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.DiskUsageObserver
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.UByteVarOf
import kotlinx.cinterop.invoke
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import kotlinx.cinterop.readValue
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Polls the directories that observers watch. */
private val poller = Executors.newSingleThreadScheduledExecutor { Thread(it, "ditto-disk-usage").apply { isDaemon = true } }

/** The usage tree of [file] (a `DiskUsageItem` as plain values), paths relative to [root]. */
private fun usageTree(file: File, root: File = file): Map<String, Any?> {
    val path = file.toPath()
    val link = Files.isSymbolicLink(path)
    val children = if (!link && file.isDirectory) file.listFiles().orEmpty().sortedBy { it.name }.map { usageTree(it, root) } else null
    val size = children?.sumOf { (it["size_in_bytes"] as Int).toLong() }
        ?: runCatching { Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).size() }.getOrDefault(0)
    return mapOf(
        "fs_type" to if (link) "Symlink" else if (children != null) "Directory" else "File",
        "path" to file.relativeTo(root).invariantSeparatorsPath,
        "size_in_bytes" to minOf(size, Int.MAX_VALUE.toLong()).toInt(),
        "children" to children,
    )
}

/**
 * This stub ignores path_type and always reports the whole instance directory; the native core
 * reports only the part of the store that the FsComponent selects.
 */
fun ditto_disk_usage(live_ptr: CPointer<CDitto>, path_type: FsComponent): CValue<DynamicArray<UByteVar>> =
    byteSlice(encodeCbor(usageTree(live_ptr.instance.dir))).readValue()

/** Delivers the usage tree at once and again whenever it changes, until released or shut down. */
fun ditto_register_disk_usage_callback(
    ditto: CPointer<CDitto>,
    component: FsComponent,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>>,
): CPointer<DiskUsageObserver>? {
    // As in ditto_disk_usage, this stub ignores component and watches the whole instance
    // directory.
    val instance = ditto.instance
    val kept = KeptCallback.keep(ctx, retain, release, callback)!!
    var last: Map<String, Any?>? = null
    val task = poller.scheduleWithFixedDelay({
        val tree = usageTree(instance.dir)
        if (tree != last) {
            last = tree
            val bytes = encodeCbor(tree)
            instance.events.execute { if (!kept.isDropped) kept.callback(kept.context!!, byteSlice(bytes).readValue()) }
        }
    }, 0, 200, TimeUnit.MILLISECONDS)
    val observer = DiskUsageObserver {
        task.cancel(false)
        kept.drop()
    }
    instance.onShutdown(observer.stop)
    return observer.ptr
}

fun ditto_release_disk_usage_callback(observer: CPointer<DiskUsageObserver>) = observer.pointed.stop()
