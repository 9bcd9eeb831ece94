package live.ditto.internal.ffi

/**
 * Similar to an [ArcClosable], but the underlying pointer can be changed.
 */
internal class MutableArcClosable<T>(value: T? = null, private val free: (T) -> Unit) {
    companion object {
        operator fun <T : AutoCloseable> invoke(value: T? = null) =
            MutableArcClosable(value) { it.close() }
    }

    // current reference, initially the one specified when constructing the object.
    @Volatile
    private var arcClosable = value?.let { ArcClosable(it, free) }

    /**
     * Returns null without running action when no value is set; the release in finally runs even
     * if action throws.
     */
    fun <R> use(action: (T) -> R): R? = arcClosable?.let {
        val value = it.retain()

        try {
            value?.let(action)
        } finally {
            it.release()
        }
    }

    fun retain(): T? = arcClosable?.retain()

    fun release() {
        arcClosable?.release()
    }

    /**
     * Sets the object for the given ArcClosable. Will call `free` on the previous ArcClosable
     * to free the previous value.
     */
    fun set(value: T?) {
        val previousArcClosable = arcClosable

        // Swapped in before the old one is released, so new use() calls take the new value.
        arcClosable = value?.let { ArcClosable(it, free) }

        // since we only free the previous reference with a single release() we may
        // never get called if the value is being simultaneously `use()`d.
        previousArcClosable?.release()
    }
}
