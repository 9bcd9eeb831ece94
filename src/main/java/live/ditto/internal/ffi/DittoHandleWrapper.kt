/*
 * Owns a native Ditto pointer and frees it at most once, on close or finalization. Callers reach
 * the pointer only through `with`, which holds the read lock, so close waits for in-flight calls
 * before freeing.
 */
package live.ditto.internal.ffi

import dittoffi.ditto_free
import dittoffi.jvm.CDitto
import live.ditto.internal.MutexLock
import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlinx.cinterop.CPointer

internal class DittoHandleWrapper(rustDittoHandle: CPointer<CDitto>?) :
    Closeable,
    DittoHandle {
    private var handle: CPointer<CDitto>?
    private val rwLock: ReentrantReadWriteLock
    private val readLock: ReentrantReadWriteLock.ReadLock
    private val writeLock: ReentrantReadWriteLock.WriteLock
    private val syncLock: MutexLock

    init {
        handle = rustDittoHandle
        rwLock = ReentrantReadWriteLock()
        readLock = rwLock.readLock()
        writeLock = rwLock.writeLock()
        syncLock = MutexLock()
    }

    /**
     * Nulling the field under the write lock makes later closes no-ops and shows later `with`
     * callers null, not a freed pointer.
     */
    override fun close() {
        synchronized(syncLock) {
            val handle = handle
            if (handle != null) {
                writeLock.withLock {
                    ditto_free(handle)
                    this.handle = null
                }
            }
        }
    }

    /**
     * The lambda must accept null, which it receives after close.
     */
    override fun <R> with(ffiUsage: (CPointer<CDitto>?) -> R): R {
        return readLock.withLock {
            ffiUsage(handle)
        }
    }

    @Suppress("deprecation", "DEPRECATION")
    protected fun finalize() {
        close()
    }

    companion object {
        private const val TAG = "DittoHandleWrapper"
    }
}
