package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * Configuration of the outgoing connections; it has no settings yet, so all instances are equal.
 */
@Serializable
class DittoConnect {
    override fun equals(other: Any?) = other is DittoConnect
    override fun hashCode() = 0

    /**
     * Builder, starting from [config].
     */
    class Builder(private val config: DittoConnect) {
        /** Builds an immutable [DittoConnect]. */
        fun build() = config
    }
}
