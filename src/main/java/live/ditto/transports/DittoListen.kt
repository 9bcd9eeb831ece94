package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * Configuration of the transports this peer listens on.
 */
@Serializable
data class DittoListen(val http: DittoHttpListenConfig = DittoHttpListenConfig()) {
    /**
     * Mutable builder, starting from [config].
     */
    class Builder(config: DittoListen) {
        var http = DittoHttpListenConfig.Builder(config.http)

        /** Builds an immutable [DittoListen]. */
        fun build() = DittoListen(http.build())
    }
}
