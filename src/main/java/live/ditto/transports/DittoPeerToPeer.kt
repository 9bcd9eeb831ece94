/*
 * Holds the Bluetooth LE, LAN and Wi-Fi Aware settings; the first and last are serialized under
 * snake_case names. The Builder keeps one mutable builder per transport, and build() makes a new
 * immutable tree from them.
 */
package live.ditto.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration of the peer to peer transports.
 */
@Serializable
data class DittoPeerToPeer(
    @SerialName("bluetooth_le")
    val bluetoothLe: DittoBluetoothLeConfig = DittoBluetoothLeConfig(),
    val lan: DittoLanConfig = DittoLanConfig(),
    @SerialName("wifi_aware")
    val wifiAware: DittoWifiAwareConfig = DittoWifiAwareConfig(),
) {
    /**
     * Mutable builder, starting from [config].
     */
    class Builder(config: DittoPeerToPeer) {
        /**
         * Nested builders, so callers can change a field such as lan.enabled in place before
         * build().
         */
        var bluetoothLe = DittoBluetoothLeConfig.Builder(config.bluetoothLe)
        var lan = DittoLanConfig.Builder(config.lan)
        var wifiAware = DittoWifiAwareConfig.Builder(config.wifiAware)

        /** Builds an immutable [DittoPeerToPeer]. */
        fun build() = DittoPeerToPeer(bluetoothLe.build(), lan.build(), wifiAware.build())
    }
}
