package live.ditto

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import live.ditto.serialization.NullableValueMapSerializer

/**
 * Encodes a peer key as a string prefixed with `pk`.
 */
fun UByteArray.toKeyString(): String = "pk" + base64Encode(this)

/**
 * Decodes a peer key string by dropping its two-character prefix.
 */
fun String.decodePeerKey(): UByteArray = base64Decode(drop(2))

/**
 * Represents a peer that's been discovered by the small peers mesh.
 */
@Serializable
public data class DittoPeer(
    /**
     * The address of a peer.
     */
    @JvmField
    public val address: DittoAddress,
    /**
     * The connections established and managed by the DittoCore.
     *
     * @see DittoConnection
     */
    @JvmField
    public val connections: List<DittoConnection>,
    /**
     * The device name.
     */
    @JvmField
    public val deviceName: String,
    /**
     * The Ditto SDK version.
     */
    @JvmField
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    public val dittoSdkVersion: String? = null,
    /**
     * Peer metadata used by the Identity Services.
     */
    @JvmField
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    @Serializable(with = NullableValueMapSerializer::class)
    public val identityServiceMetadata: Map<String, Any?> = emptyMap(),
    /**
     * The compatible/incompatible status.
     */
    @JvmField
    public val isCompatible: Boolean? = null,
    /**
     * The state of a connection with the Ditto Cloud Server.
     */
    @JvmField
    public val isConnectedToDittoCloud: Boolean,
    /**
     * Operation system.
     */
    @JvmField
    public val os: String? = null,
    /**
     * Peer key.
     */
    @Deprecated(message = "Use peerKeyString instead.", replaceWith = ReplaceWith("peerKeyString"))
    public val peerKey: UByteArray,
    /**
     * Peer key string.
     */
    @JvmField
    public val peerKeyString: String,
    /**
     * Metadata associated with a peer be used for additional info.
     */
    @JvmField
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    @Serializable(with = NullableValueMapSerializer::class)
    public val peerMetadata: Map<String, Any?> = emptyMap(),
    /**
     * An internal group to determine which queries can be batched together.
     */
    @Deprecated(
        message = "Query overlap groups have been phased out, this property always returns 0.",
    )
    @JvmField
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    public val queryOverlapGroup: Int = 0,
) {
    @JvmOverloads
    public constructor(
        address: DittoAddress,
        peerKeyString: String,
        deviceName: String,
        connections: List<DittoConnection>,
        os: String?,
        isConnectedToDittoCloud: Boolean,
        isCompatible: Boolean?,
        dittoSdkVersion: String?,
        queryOverlapGroup: Int,
        peerMetadata: Map<String, Any?> = emptyMap(),
        identityServiceMetadata: Map<String, Any?> = emptyMap(),
    ) : this(
        address,
        connections,
        deviceName,
        dittoSdkVersion,
        identityServiceMetadata,
        isCompatible,
        isConnectedToDittoCloud,
        os,
        peerKeyString.decodePeerKey(),
        peerKeyString,
        peerMetadata,
    )

    /**
     * The suggested replacement leaves out both metadata maps, because the peerKeyString
     * constructor defaults them to empty, matching this constructor.
     */
    @Deprecated(
        message = "Use peerKeyString constructor variant instead.",
        replaceWith = ReplaceWith(
            "DittoPeer(" +
                "address = address, " +
                "peerKeyString = peerKeyString, " +
                "deviceName = deviceName, " +
                "connections = connections, " +
                "os = os, " +
                "isConnectedToDittoCloud = isConnectedToDittoCloud, " +
                "isCompatible = isCompatible, " +
                "dittoSdkVersion = dittoSdkVersion, " +
                "queryOverlapGroup = queryOverlapGroup" +
                ")",
        ),
    )
    /**
     * peerKeyString is derived from the bytes through toKeyString, keeping both key forms in step.
     * Both metadata maps start empty, and queryOverlapGroup is always stored as 0.
     */
    public constructor(
        address: DittoAddress,
        peerKey: UByteArray,
        deviceName: String,
        connections: List<DittoConnection>,
        os: String?,
        isConnectedToDittoCloud: Boolean,
        isCompatible: Boolean?,
        dittoSdkVersion: String?,
        queryOverlapGroup: Int,
    ) : this(
        address,
        connections,
        deviceName,
        dittoSdkVersion,
        emptyMap(),
        isCompatible,
        isConnectedToDittoCloud,
        os,
        peerKey,
        peerKey.toKeyString(),
        emptyMap(),
        0,
    )

    // The peer key is compared by content; queryOverlapGroup takes no part in equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison; a null other gives null from let, so it never equals this.
        if (this::class != other?.let { it::class }) return false

        // Safe after the class check above.
        other as DittoPeer

        if (address != other.address) return false
        if (connections != other.connections) return false
        if (deviceName != other.deviceName) return false
        if (dittoSdkVersion != other.dittoSdkVersion) return false
        if (identityServiceMetadata != other.identityServiceMetadata) return false
        if (isCompatible != other.isCompatible) return false
        if (isConnectedToDittoCloud != other.isConnectedToDittoCloud) return false
        if (os != other.os) return false
        // UByteArray's own equals compares identity, so two peers holding equal key bytes in
        // separate arrays would otherwise never be equal.
        if (!peerKey.contentEquals(other.peerKey)) return false
        if (peerKeyString != other.peerKeyString) return false
        if (peerMetadata != other.peerMetadata) return false

        return true
    }

    /**
     * Hashes exactly the fields that equals compares, with the key hashed by content, so equal
     * peers always share a hash code; queryOverlapGroup stays out of both.
     */
    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + connections.hashCode()
        result = 31 * result + deviceName.hashCode()
        result = 31 * result + (dittoSdkVersion?.hashCode() ?: 0)
        result = 31 * result + identityServiceMetadata.hashCode()
        result = 31 * result + (isCompatible?.hashCode() ?: 0)
        result = 31 * result + isConnectedToDittoCloud.hashCode()
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + peerKey.contentHashCode()
        result = 31 * result + peerKeyString.hashCode()
        result = 31 * result + peerMetadata.hashCode()
        return result
    }
}
