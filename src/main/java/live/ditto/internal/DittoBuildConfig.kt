/*
 * Holds the SDK version as a compile-time constant inlined at each use.
 */
package live.ditto.internal

internal object DittoBuildConfig {
    const val VERSION: String = "4.11.0-preview.1"
}
