/*
 * Adds null support to AnySerializer: null is written and read as the format's null, and every
 * other value goes to AnySerializer in both directions.
 */
package live.ditto.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object NullableAnySerializer : KSerializer<Any?> {
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("live.ditto.serializer.DittoNullableAnySerializer", SerialKind.CONTEXTUAL)

    override fun serialize(
        encoder: Encoder,
        value: Any?,
    ): Unit =
        when (value) {
            // Null is handled here so that AnySerializer is only ever given non-null values.
            null -> encoder.encodeNull()
            else -> AnySerializer.serialize(encoder, value)
        }

    /**
     * Per the Decoder contract, a false decodeNotNullMark is followed by decodeNull before null is
     * returned.
     */
    override fun deserialize(decoder: Decoder): Any? =
        if (decoder.decodeNotNullMark()) {
            AnySerializer.deserialize(decoder)
        } else {
            decoder.decodeNull()
            null
        }
}
