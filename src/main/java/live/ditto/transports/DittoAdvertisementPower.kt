package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * Transmit power of Bluetooth LE advertisements.
 */
@Serializable
enum class DittoAdvertisementPower { MEDIUM }
