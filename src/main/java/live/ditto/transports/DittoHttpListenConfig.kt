/*
 * Holds the settings for an HTTP listener, serialized with snake_case keys, plus a mutable
 * builder. A config is turned into a builder, its fields are changed, and build produces a new
 * config.
 */
package live.ditto.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DittoHttpListenConfig(
    public val enabled: Boolean = false,
    @SerialName("interface_ip")
    public val interfaceIp: String = "[::]",
    public val port: Int = 80,
    @SerialName("static_content_path")
    public val staticContentPath: String? = null,
    @SerialName("websocket_sync")
    public val websocketSync: Boolean = false,
    @SerialName("tls_key_path")
    public val tlsKeyPath: String? = null,
    @SerialName("tls_certificate_path")
    public val tlsCertificatePath: String? = null,
) {
    /**
     * Unlike the data class, this primary constructor has no defaults, so callers must supply
     * every field or start from an existing config.
     */
    public class Builder(
        public var enabled: Boolean,
        public var interfaceIp: String,
        public var port: Int,
        public var staticContentPath: String?,
        public var websocketSync: Boolean,
        public var tlsKeyPath: String?,
        public var tlsCertificatePath: String?,
    ) {
        /**
         * Copies the current builder values into a new config, so changing the builder afterwards
         * does not affect configs already built.
         */
        public fun build(): DittoHttpListenConfig {
            return DittoHttpListenConfig(
                enabled = enabled,
                interfaceIp = interfaceIp,
                port = port,
                staticContentPath = staticContentPath,
                websocketSync = websocketSync,
                tlsKeyPath = tlsKeyPath,
                tlsCertificatePath = tlsCertificatePath
            )
        }

        /**
         * Seeds each builder field from an existing config, so callers can change a few fields and
         * rebuild.
         */
        public constructor(config: DittoHttpListenConfig) : this(
            enabled = config.enabled,
            interfaceIp = config.interfaceIp,
            port = config.port,
            staticContentPath = config.staticContentPath,
            websocketSync = config.websocketSync,
            tlsKeyPath = config.tlsKeyPath,
            tlsCertificatePath = config.tlsCertificatePath
        )
    }
}
