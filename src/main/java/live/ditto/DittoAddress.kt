/*
 * Holds a peer address made of a site id and public key bytes, with equality and hashing
 * overridden so the key is compared by content.
 */
package live.ditto

import java.math.BigInteger

import kotlinx.serialization.Serializable

import live.ditto.serialization.BigIntegerSerializer

@Serializable
public data class DittoAddress internal constructor(
    @Serializable(with = BigIntegerSerializer::class)
    internal val siteId: BigInteger,
    internal val pubkey: UByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Returns false for null, because the other object's class is then null.
        if (this::class != other?.let { it::class }) return false

        other as DittoAddress

        if (siteId != other.siteId) return false
        if (!pubkey.contentEquals(other.pubkey)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = siteId.hashCode()
        // Uses contentHashCode so that equal key bytes give equal hashes, matching equals.
        result = 31 * result + pubkey.contentHashCode()
        return result
    }
}
