/*
 * Hands out a StableRef to owner. The ref is created on the first retain and disposed when the
 * last holder releases it, so the owner stays pinned only while someone holds it. The ref and its
 * count sit together in one immutable pair inside an AtomicReference. Retain and release replace
 * that pair with compareAndSet and retry when another thread got there first, so no lock is taken.
 * Use wraps a block between one retain and one release.
 */
package live.ditto.internal.ffi

import dittoffi.StableRef
import live.ditto.internal.AtomicReference

/**
 * @property owner object handed out through a reference-counted StableRef
 */
internal class ArcStableReference<T : Any>(private val owner: T) {

    interface Owner {
        val arcStableReference: ArcStableReference<*>
    }

    /**
     * The pair is immutable so that one compare-and-set swaps the ref and the count together.
     * Increment and decrement return new copies.
     */
    private data class StableReferenceWithCounter<T>(
        val stableReference: StableRef<T>,
        val referenceCount: Int
    ) {
        fun increment() = copy(referenceCount = referenceCount + 1)
        fun decrement() = copy(referenceCount = referenceCount - 1)
    }

    /**
     * Null means no StableRef exists right now. A non-null pair always has a count of at least 1.
     */
    private val stableReferenceWithCounter: AtomicReference<StableReferenceWithCounter<T>?> =
        AtomicReference(null)

    inline fun <R> use(action: (StableRef<out T>) -> R): R {
        val reference = retain()
        try {
            return action(
                reference
            )
        } finally {
            release()
        }
    }

    /**
     * Each call counts the caller once and must be matched by exactly one release.
     */
    fun retain(): StableRef<T> {
        while (true) {
            val existingReferenceWithCounter = stableReferenceWithCounter.get()
            if (existingReferenceWithCounter == null) {
                val newReferenceWithCounter = StableReferenceWithCounter(
                    StableRef.create(owner),
                    1
                )
                // Expecting null makes this succeed only if no other thread installed a pair in
                // the meantime. Otherwise the loop retries and takes the increment branch.
                if (stableReferenceWithCounter.compareAndSet(
                        existingReferenceWithCounter,
                        newReferenceWithCounter
                    )
                ) {
                    return newReferenceWithCounter.stableReference
                }

                // another thread already updated this stable reference
                // so we should make sure that our StableRef doesn't leak
                newReferenceWithCounter.stableReference.dispose()
            } else {
                // stableReference already existed, so we only increment the reference counter
                val updatedReferenceWithCounter = existingReferenceWithCounter.increment()

                // update the atomic reference
                // if you get here its possible that another thread increments the reference
                // count as well or releases the StableRef
                if (stableReferenceWithCounter.compareAndSet(
                        existingReferenceWithCounter,
                        updatedReferenceWithCounter
                    )
                ) {
                    return updatedReferenceWithCounter.stableReference
                }
            }
        }
    }

    fun release() {
        while (true) {
            // With no pair present, release returns without changing anything.
            val existingReferenceWithCounter = stableReferenceWithCounter.get() ?: return

            // Example: a count of 2 becomes 1 and is stored. A count of 1 would become 0, so the
            // pair is cleared and the ref is disposed.
            val updatedReferenceWithCounter = existingReferenceWithCounter.decrement()
            if (updatedReferenceWithCounter.referenceCount <= 0) {
                if (stableReferenceWithCounter.compareAndSet(
                        existingReferenceWithCounter,
                        null
                    )
                ) {
                    // Disposal happens only after the pair is cleared. A concurrent retain then
                    // fails its compare-and-set, sees null and creates a fresh StableRef rather
                    // than reusing the disposed one.
                    existingReferenceWithCounter.stableReference.dispose()
                    break
                }
            } else if (stableReferenceWithCounter.compareAndSet(
                    existingReferenceWithCounter,
                    updatedReferenceWithCounter
                )
            ) {
                break
            }
        }
    }

}
