/*
 * Reads and writes a String? as either the format's null or a plain string, using the Decoder's
 * not-null mark to choose the read path.
 */
package live.ditto.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * String serializer that allows null to be encoded and decoded as well.
 */
object NullableStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("NullableStringSerializer", PrimitiveKind.STRING)

    override fun serialize(
        encoder: Encoder,
        value: String?,
    ): Unit =
        when (value) {
            // encodeNull writes a real null rather than the text "null".
            null -> encoder.encodeNull()
            else -> encoder.encodeString(value)
        }

    /**
     * For a null input it returns null after decodeNull; for "abc" it returns "abc" through
     * decodeString.
     */
    override fun deserialize(decoder: Decoder): String? =
        if (decoder.decodeNotNullMark()) {
            decoder.decodeString()
        } else {
            decoder.decodeNull()
            null
        }
}
