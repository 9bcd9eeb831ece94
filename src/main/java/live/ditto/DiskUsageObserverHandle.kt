/*
 * Registers a native callback that reports disk usage for the root filesystem component and passes
 * each report, decoded from CBOR, to the given handler. Registration happens once, during
 * construction. close releases the native observer under a lock, and finalize calls close as a
 * fallback.
 */
package live.ditto

import dittoffi.FsComponent
import dittoffi.TODONullptr
import dittoffi.ditto_register_disk_usage_callback
import dittoffi.ditto_release_disk_usage_callback
import dittoffi.toByteArray
import dittoffi.jvm.CDitto
import dittoffi.jvm.DiskUsageObserver
import java.io.Closeable
import kotlinx.cinterop.CPointer
import live.ditto.internal.MutexLock
import live.ditto.internal.ffi.RustBridge
import live.ditto.serialization.decodeValueFromCBOR

/**
 * DiskUsageObserverHandle keeps an internal disk usage observer registered.
 * Don't forget to call `close()`, when you are done.
 */
class DiskUsageObserverHandle internal constructor(
    dittoHandle: CPointer<CDitto>,
    private val eventHandler: (DiskUsageItem) -> Unit
) : Closeable {

    companion object {
        private const val TAG = "DiskUsageObserverHandle"
    }

    private var isClosed: Boolean = false
    private val syncLock: MutexLock = MutexLock()

    private val observer: CPointer<DiskUsageObserver>

    init {
        // Each native byte slice is copied into a Kotlin array and decoded as a DiskUsageItem
        // before the handler runs.
        val rustBridge = RustBridge(bridgeSliceRefUint8ToUnitCall_cptr) { cbor ->
            val cborBytes = cbor.toByteArray()
            val diskUsage = decodeValueFromCBOR(cborBytes, DiskUsageItem.serializer())
            eventHandler(diskUsage)
        }

        observer = rustBridge.performRustCallWithArc {
            ditto_register_disk_usage_callback(
                dittoHandle,
                FsComponent.Root,
                context,
                retainFunction,
                releaseFunction,
                kotlinFunction
            )
        } ?: TODONullptr()
    }

    override fun close() {
        synchronized(syncLock) {
            // The flag means repeated close calls, including the one from finalize, release the
            // observer only once.
            if (!isClosed) {
                isClosed = true
                ditto_release_disk_usage_callback(observer)
            }
        }
    }

    fun finalize() {
        close()
    }
}
