package live.ditto.internal

/**
 * condition is evaluated even when assertions are off; only the throw is skipped.
 */
internal inline fun assert(condition: Boolean) {
    // Only execute this code if assertions are turned on via the `-ea` JVM option.
    if (isAssertEnabled() && !condition) {
        throw AssertionError("Assertion failed!")
    }
}

/**
 * lazyMessage runs only when the assertion fails.
 */
internal inline fun assert(condition: Boolean, lazyMessage: () -> String) {
    // Only execute this code if assertions are turned on via the `-ea` JVM option.
    if (isAssertEnabled() && !condition) {
        throw AssertionError(lazyMessage())
    }
}
