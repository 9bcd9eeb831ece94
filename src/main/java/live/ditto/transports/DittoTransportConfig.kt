package live.ditto.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration of the peer to peer, connect, listen and global transport settings
 */
@Serializable
data class DittoTransportConfig(
    @SerialName("peer_to_peer")
    val peerToPeer: DittoPeerToPeer = DittoPeerToPeer(),
    val connect: DittoConnect = DittoConnect(),
    val listen: DittoListen = DittoListen(),
    val global: DittoGlobalConfig = DittoGlobalConfig(),
) {
    /**
     * Returns a new [DittoTransportConfig], applying changes from [builderFn]
     */
    fun withChanges(builderFn: Builder.() -> Unit): DittoTransportConfig {
        // The builder starts from this config's four sections, so builderFn only needs to set what
        // should differ.
        return Builder(this).apply(builderFn).build()
    }

    /**
     * invoke lets DittoTransportConfig { ... } read like a constructor call, starting from a
     * config whose sections all use their defaults.
     */
    companion object {
        /**
         * Creates a new immutable [DittoTransportConfig] by applying changes to the provided builder
         */
        operator fun invoke(
            builderFn: Builder.() -> Unit
        ) = Builder(DittoTransportConfig()).apply(builderFn).build()
    }

    /**
     * Builds an immutable [DittoTransportConfig] with a mutable builder
     */
    class Builder(
        var peerToPeer: DittoPeerToPeer.Builder,
        var connect: DittoConnect.Builder,
        var listen: DittoListen.Builder,
        var global: DittoGlobalConfig.Builder,
    ) {

        /**
         * Builder for an existing [DittoTransportConfig]
         */
        constructor(
            config: DittoTransportConfig
        ) : this(
            DittoPeerToPeer.Builder(config.peerToPeer),
            DittoConnect.Builder(config.connect),
            DittoListen.Builder(config.listen),
            DittoGlobalConfig.Builder(config.global),
        )

        /**
         * Build an immutable [DittoTransportConfig] from this builder
         */
        fun build() = DittoTransportConfig(peerToPeer.build(), connect.build(), listen.build(), global.build())

        /**
         * Enable all peer to peer transports
         */
        fun enableAllPeerToPeer() {
            // Only the enabled flags of these three transports are set; other peer-to-peer
            // settings stay as they were.
            peerToPeer.apply {
                bluetoothLe.enabled = true
                lan.enabled = true
                wifiAware.enabled = true
            }
        }

        // ------- DSL utilities
        inline fun peerToPeer(block: DittoPeerToPeer.Builder.() -> Unit) = peerToPeer.block()

        /**
         * Each call runs its block on the same connect builder, so repeated blocks add up in order
         * and a later assignment wins.
         */
        inline fun connect(block: DittoConnect.Builder.() -> Unit) = connect.block()

        inline fun listen(block: DittoListen.Builder.() -> Unit) = listen.block()

        inline fun global(block: DittoGlobalConfig.Builder.() -> Unit) = global.block()
    }
}
