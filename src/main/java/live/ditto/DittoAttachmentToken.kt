/*
 * Identifies an attachment by raw id bytes, with a length and string metadata. Equality and
 * hashing use only the id bytes, so tokens with equal ids match even if length or metadata differ.
 * fromMap builds a token from a loosely typed map, and serialization goes through a custom
 * serializer.
 */
package live.ditto

import java.math.BigInteger

import kotlinx.serialization.Serializable

import live.ditto.serialization.DittoAttachmentTokenSerializer

@Serializable(with = DittoAttachmentTokenSerializer::class)
class DittoAttachmentToken internal constructor(internal val idBytes: UByteArray, val len: ULong, val metadata: Map<String, String>) {

    val id: String
        get() = base64Encode(idBytes)

    val length: BigInteger
        get() = len.toBigInteger()

    companion object {
        internal fun fromMap(info: Map<String, Any?>) : DittoAttachmentToken {
            // Weakly walking and casting the map entries
            val id = (info["id"] as? String) ?: throw DittoError.ValidationError(DittoError.ValidationErrorReason.MissingKey("id"))
            val idBytes = base64Decode(id)
            // len must be boxed as an Int, so a Long fails the safe cast and is reported as a
            // missing key. A wrong type for id or metadata is reported the same way.
            val len = info["len"] as? Int ?: throw DittoError.ValidationError(DittoError.ValidationErrorReason.MissingKey("len"))
            val metadata = info["metadata"] as? Map<String, String> ?: throw DittoError.ValidationError(DittoError.ValidationErrorReason.MissingKey("metadata"))
            return DittoAttachmentToken(idBytes, len.toULong(), metadata)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as DittoAttachmentToken
        return idBytes.contentEquals(other.idBytes)
    }

    override fun hashCode(): Int {
        return idBytes.contentHashCode()
    }
}
