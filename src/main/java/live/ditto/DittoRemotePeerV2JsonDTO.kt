package live.ditto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON serializable data transfer object for remote peers
 *
 * This is a V2 type
 */
@Serializable
class DittoRemotePeerV2JsonDTO(
    val localPeer: Long,
    @SerialName("peers") val remotePeers: List<PeerDTO>
) {
    /**
     * pubkey defaults to null, so a peer entry without it still decodes; every other field is
     * required.
     */
    @Serializable
    class PeerDTO(
        @SerialName("id") val networkId: Long,
        val siteId: String,
        val pubkey: UByteArray? = null,
        val deviceName: String,
        val os: String,
    )
}
