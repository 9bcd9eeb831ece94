package live.ditto.internal

/**
 * Class used as a marker to indicate where `assert` statements are enabled in the `live.ditto` package.
 */
internal class AssertionMarkerInterface
