package live.ditto.internal

/**
 * Nothing in this file reassigns this, so isDebugBuild() returns false.
 */
private var isDebugBuild = false

@PublishedApi
internal fun isDebugBuild(): Boolean = isDebugBuild

/**
 * Reads the status for the marker class, so -ea must cover live.ditto.internal for assert to check
 * anything.
 */
@PublishedApi
internal fun isAssertEnabled(): Boolean {
    // Only `true` if assertions are enabled for the marker class's package.
    return AssertionMarkerInterface::class.java.desiredAssertionStatus()
}
