/*
 * Holds one remote peer as reported over the network: network id, device name, optional
 * approximate distance and connection list, serialized under snake_case keys.
 */
package live.ditto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plain class, not data class, so two instances with equal fields are still unequal.
 */
@Deprecated("DittoRemotePeer has been replaced with DittoPeer", ReplaceWith("DittoPeer"))
@Serializable
public class DittoRemotePeer(
    @SerialName("network_id") @JvmField val networkId: String,
    @SerialName("device_name") @JvmField val deviceName: String,
    @SerialName("approximate_distance_in_meters") @JvmField val approximateDistance: Double?,
    @JvmField val connections: Array<String>
)
