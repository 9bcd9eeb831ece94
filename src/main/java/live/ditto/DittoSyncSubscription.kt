/*
 * Holds a sync query registration and unregisters it when closed. Only the first call to close
 * sets the flag under the lock and goes on to unregister, and the unregister call runs after the
 * lock is released.
 */
package live.ditto

import java.io.Closeable
import java.lang.ref.WeakReference
import live.ditto.internal.MutexLock
import live.ditto.internal.getMethodName

/**
 * A subscription for a query registered with Ditto's sync. Closing it unregisters it from
 * Ditto's sync.
 */
class DittoSyncSubscription(
    ditto: Ditto,
    @JvmField val queryString: String,
    @JvmField val queryArguments: Map<String, Any?>? = null,
    internal val queryArgumentsCbor: ByteArray? = null
) : Closeable {
    /**
     * A weak reference, so this subscription does not keep the Ditto instance alive.
     */
    private val weakDitto = WeakReference(ditto)
    private val syncLock = MutexLock()
    private var isClosed = false

    internal fun getDitto(): Ditto {
        // Throws FatalError once the Ditto instance has been garbage collected.
        return weakDitto.get() ?: throw DittoError.FatalError("Failure getting reference to Ditto in $TAG.${getMethodName()}")
    }

    fun isClosed(): Boolean {
        return isClosed
    }

    override fun close() {
        val needsClose = synchronized(syncLock) {
            if (!isClosed) {
                isClosed = true
                true
            } else {
                false
            }
        }
        if (needsClose) {
            // If Ditto is already gone, nothing is unregistered, yet isClosed stays true.
            weakDitto.get()?.sync?.unregisterSubscription(this)
        }
    }

    companion object {
        private const val TAG = "DittoSyncSubscription"
    }
}
