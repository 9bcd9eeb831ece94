/*
 * Describes a serializable connection between two peers, holding each peer both as a raw byte
 * array and as a key string, along with a connection type and an optional distance. The public
 * constructor takes key strings and derives the arrays from them. The deprecated private
 * constructor derives the key strings from the arrays instead, so both forms are filled whichever
 * constructor is used.
 */
package live.ditto

import kotlinx.serialization.Serializable

@Serializable
public data class DittoConnection private constructor(
    @JvmField val id: String,
    @Deprecated("Use peerKeyString1 instead", ReplaceWith("peerKeyString1")) val peer1: UByteArray,
    val peer2: UByteArray,
    @JvmField val peerKeyString1: String,
    @JvmField val peerKeyString2: String,
    @JvmField val connectionType: DittoConnectionType,
    @JvmField val approximateDistanceInMeters: Double?,
) {
    @Deprecated("Use constructor variant taking peer key strings instead.")
    private constructor(
        id: String,
        peer1: UByteArray,
        peer2: UByteArray,
        connectionType: DittoConnectionType,
        approximateDistanceInMeters: Double?
    ) : this(
        id,
        peer1,
        peer2,
        peer1.toKeyString(),
        peer2.toKeyString(),
        connectionType,
        approximateDistanceInMeters
    )

    /**
     * The byte arrays are decoded from the key strings with decodePeerKey, so both forms of each
     * peer come from a single input.
     */
    public constructor(
        id: String,
        peerKeyString1: String,
        peerKeyString2: String,
        connectionType: DittoConnectionType,
        approximateDistanceInMeters: Double?
    ) : this(id, peerKeyString1.decodePeerKey(), peerKeyString2.decodePeerKey(), peerKeyString1, peerKeyString2, connectionType, approximateDistanceInMeters)

    // Equality and hashing use the peer key strings rather than the raw peer arrays.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes rejects null and any object of another type before the cast
        // below.
        if (this::class != other?.let { it::class }) return false

        other as DittoConnection

        if (id != other.id) return false
        if (!peerKeyString1.contentEquals(other.peerKeyString1)) return false
        if (!peerKeyString2.contentEquals(other.peerKeyString2)) return false
        if (connectionType != other.connectionType) return false
        if (approximateDistanceInMeters != other.approximateDistanceInMeters) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + peerKeyString1.hashCode()
        result = 31 * result + peerKeyString2.hashCode()
        result = 31 * result + connectionType.hashCode()
        // A null distance contributes 0. The fields mixed in here are exactly those compared in
        // equals, so equal connections always get equal hashes.
        result = 31 * result + (approximateDistanceInMeters?.hashCode() ?: 0)
        return result
    }
}
