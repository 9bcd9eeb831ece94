/*
 * Holds the local peer and remote peers as a serializable snapshot, which json() encodes to a JSON
 * string.
 */
package live.ditto

import kotlinx.serialization.Serializable
import live.ditto.serialization.encodeValueToJSON

@Serializable
data class DittoPresenceGraph (
    @JvmField val localPeer: DittoPeer,
    @JvmField val remotePeers: List<DittoPeer>,
) {
    @Throws(DittoError.PresenceError::class)
    fun json(): String {
        return encodeValueToJSON(value = this, serializer = serializer())
    }
}
