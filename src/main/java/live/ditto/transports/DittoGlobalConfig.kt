package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * Settings that apply to all transports; it has none yet, so all instances are equal.
 */
@Serializable
class DittoGlobalConfig {
    override fun equals(other: Any?) = other is DittoGlobalConfig
    override fun hashCode() = 0

    /**
     * Builder, starting from [config].
     */
    class Builder(private val config: DittoGlobalConfig) {
        /** Builds an immutable [DittoGlobalConfig]. */
        fun build() = config
    }
}
