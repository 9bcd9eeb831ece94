/*
 * Decodes a JSON payload of peers into remote peer objects, leaving out any entry whose network id
 * matches the local peer. Each remaining entry becomes a DittoRemotePeerV2 whose address is built
 * from its site id and public key, with an empty key used when none is given.
 */
package live.ditto

import live.ditto.serialization.decodeValueFromJSON

@Deprecated(
    message = "DittoPeerV2Parser has been replaced with Presence",
    replaceWith = ReplaceWith("Presence")
)
class DittoPeerV2Parser {

    companion object {
        fun parseJSON(json: String): List<DittoRemotePeerV2> {
            val peers = decodeValueFromJSON(
                json = json,
                deserializer = DittoRemotePeerV2JsonDTO.serializer()
            )

            return peers.remotePeers.mapNotNull { peerDTO ->
                // Filter out the local peer
                if (peerDTO.networkId == peers.localPeer) {
                    null
                } else {
                    DittoRemotePeerV2(
                        address = DittoAddress(
                            siteId = peerDTO.siteId.toBigInteger(),
                            pubkey = peerDTO.pubkey ?: ubyteArrayOf()
                        ),
                        networkId = peerDTO.networkId,
                        deviceName = peerDTO.deviceName,
                        os = peerDTO.os
                    )
                }
            }
        }
    }
}
