package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * Configuration of the Wi-Fi Aware transport.
 */
@Serializable
data class DittoWifiAwareConfig(val enabled: Boolean = false) {
    /**
     * Mutable builder, starting from [config].
     */
    class Builder(config: DittoWifiAwareConfig) {
        var enabled = config.enabled

        /** Builds an immutable [DittoWifiAwareConfig]. */
        fun build() = DittoWifiAwareConfig(enabled)
    }
}
