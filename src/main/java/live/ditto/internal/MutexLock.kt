/*
 * Runs a block while holding this object's monitor and returns its result.
 */
package live.ditto.internal

class MutexLock {
    inline fun <T> withLock(block: () -> T): T {
        return synchronized(this) {
            block()
        }
    }
}
