/*
 * Holds Bluetooth LE transport settings as an immutable serializable value, with a mutable Builder
 * for editing it. The Builder copies each field out of an existing config, lets callers reassign
 * them, and build() makes a new config from the current values, leaving the source config
 * unchanged.
 */
package live.ditto.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Power, interval and max outgoing use snake_case serialized names, while mtuRequest keeps its
 * property name; keys missing from input decode to the defaults given here.
 */
@Serializable
data class DittoBluetoothLeConfig(
    val enabled: Boolean = false,
    @SerialName("advertisement_power")
    val advertisementPower: DittoAdvertisementPower = DittoAdvertisementPower.MEDIUM,
    @SerialName("advertisement_interval")
    val advertisementInterval: DittoAdvertisementFrequency = DittoAdvertisementFrequency.HIGH,
    @Deprecated(
        message = "Max outgoing peers should be configured using the " +
            "`mesh_chooser_max_active_ble_clients`" +
            "system parameter. See docs for details: " +
            "https://docs.ditto.live/using-alter-system",
    )
    @SerialName("max_outgoing")
    val maxOutgoing: Int? = null,

    @Deprecated("MTU is no longer configurable")
    val mtuRequest: Int? = null
) {
    // Only toggles the transport; every other setting keeps its default.
    constructor(enabled: Boolean) : this(enabled = enabled, mtuRequest = null)

    class Builder(
        var enabled: Boolean,
        var advertisementPower: DittoAdvertisementPower,
        var advertisementInterval: DittoAdvertisementFrequency,
        @Deprecated(
            message = "Max outgoing peers should be configured using the " +
                "`mesh_chooser_max_active_ble_clients`" +
                "system parameter. See docs for details: " +
                "https://docs.ditto.live/using-alter-system",
        )
        var maxOutgoing: Int?,
        @Deprecated("MTU is no longer configurable")
        var mtuRequest: Int?
    ) {
        // Copies all five fields, deprecated ones included, so a config passed through
        // Builder(config).build() keeps every value.
        constructor(config: DittoBluetoothLeConfig) : this(
            config.enabled,
            config.advertisementPower,
            config.advertisementInterval,
            config.maxOutgoing,
            config.mtuRequest
        )

        // Arguments are positional, so their order must match the primary constructor's parameter
        // order.
        fun build(): DittoBluetoothLeConfig = DittoBluetoothLeConfig(
            enabled,
            advertisementPower,
            advertisementInterval,
            maxOutgoing,
            mtuRequest
        )
    }
}
