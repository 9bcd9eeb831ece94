package live.ditto.internal.ffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.CPointer

/**
 * A handle to a ditto object whose lifetime is guaranteed to be controlled externally.
 *
 * Much like a borrow in Rust.
 */
internal class DittoUnownedHandleWrapper(rustDittoHandle: CPointer<CDitto>?) : DittoHandle {
    private var handle: CPointer<CDitto>?

    init {
        handle = rustDittoHandle
    }

    /**
     * No locking or freeing here; the pointer is passed on as given and may be null.
     */
    override fun <R> with(ffiUsage: (CPointer<CDitto>?) -> R): R {
        return ffiUsage(handle)
    }
}
