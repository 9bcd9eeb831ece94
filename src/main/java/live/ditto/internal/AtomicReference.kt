/*
 * Wraps the JDK atomic reference behind just get and compare-and-set.
 */
package live.ditto.internal

internal class AtomicReference<T>(initialValue: T) {
    private val reference = java.util.concurrent.atomic.AtomicReference(initialValue)

    fun get(): T = reference.get()

    /**
     * The comparison is by reference identity, not equals, so equal but distinct values fail.
     */
    fun compareAndSet(expected: T, newValue: T): Boolean {
        return reference.compareAndSet(expected, newValue)
    }
}
