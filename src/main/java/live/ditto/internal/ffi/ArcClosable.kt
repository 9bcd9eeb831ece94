/*
 * Reference-counts a value and frees it when the count reaches zero. The count starts at 1 for the
 * creator. Retain and release change it under one mutex, and use wraps a block between them.
 */
package live.ditto.internal.ffi

import live.ditto.internal.MutexLock

internal class ArcClosable<T>(
    private var value: T?,
    private val free: (T) -> Unit,
) {

    private var counter = 1
    private var syncMutex = MutexLock()

    /// Run a block with the retained value, if not yet freed, and release it afterwards
    inline fun <R> use(action: (T) -> R): R? {
        val value = retain()
        return try {
            value?.let { action(it) }
        } finally {
            release()
        }
    }

    fun retain(): T? = syncMutex.withLock {
        if (counter > 0) {
            counter++
            value
        } else {
            null
        }
    }

    fun release() = syncMutex.withLock {
        // Example: created at 1, retained to 2, then released twice. The second release reaches 0,
        // frees the value and clears it.
        counter--
        if (counter == 0) {
            value?.let {
                free(it)
            }
            value = null
        }
    }

    companion object {
        operator fun <T : AutoCloseable> invoke(value: T): ArcClosable<T> =
            ArcClosable(value) { it.close() }
    }

}
