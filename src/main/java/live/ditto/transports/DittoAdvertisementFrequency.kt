package live.ditto.transports

import kotlinx.serialization.Serializable

/**
 * How often Bluetooth LE advertisements are sent.
 */
@Serializable
enum class DittoAdvertisementFrequency { HIGH }
