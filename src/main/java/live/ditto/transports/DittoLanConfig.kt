package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * Configuration of the LAN transport.
 */
@Serializable
data class DittoLanConfig(val enabled: Boolean = false) {
    /**
     * Mutable builder, starting from [config].
     */
    class Builder(config: DittoLanConfig) {
        var enabled = config.enabled

        /** Builds an immutable [DittoLanConfig]. */
        fun build() = DittoLanConfig(enabled)
    }
}
