/*
 * Reports disk usage of the Ditto root directory from the native core. Each read of exec asks the
 * core for a fresh CBOR-encoded snapshot and decodes it into a DiskUsageItem. observe instead
 * creates a DiskUsageObserverHandle that passes updates to the handler and returns it as a
 * Closeable. The callback overload adapts a DiskUsageCallback to that lambda form.
 */
package live.ditto

import dittoffi.FsComponent
import dittoffi.ditto_disk_usage
import dittoffi.toByteArray

import java.io.Closeable

import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.serialization.decodeValueFromCBOR

public class DiskUsage internal constructor(
    private val dittoWrapper: DittoHandleWrapper,
) {

    public val exec: DiskUsageItem
        get() {
            val data = dittoWrapper.withUnwrapped { dittoHandle ->
                ditto_disk_usage(
                    live_ptr = dittoHandle,
                    path_type = FsComponent.Root,
                )
            }

            return decodeValueFromCBOR(data.toByteArray(), DiskUsageItem.serializer())
        }

    public fun observe(eventHandler: (DiskUsageItem) -> Unit): Closeable {
        return dittoWrapper.withUnwrapped { dittoHandle -> DiskUsageObserverHandle(dittoHandle, eventHandler) }
    }

    public fun observe(callback: DiskUsageCallback): Closeable =
        observe { diskUsage -> callback.update(diskUsage) }

    public companion object {
        private const val TAG = "DiskUsage"
    }
}
