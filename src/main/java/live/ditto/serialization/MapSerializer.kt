/*
 * Wraps the library's map serializer, keyed by String.serializer() with AnySerializer for values,
 * so callers can name one object instead of building the pair each time.
 */
package live.ditto.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes and deserializes [Map] of [String]-[Any] pairs, using the [AnySerializer]
 * for all (primitive) value types.
 */
public object MapSerializer : KSerializer<Map<String, @Serializable(with = AnySerializer::class) Any>> {
    private val delegateSerializer =
        kotlinx.serialization.builtins.MapSerializer(String.serializer(), AnySerializer)

    /**
     * Reusing the delegate's descriptor makes formats see an ordinary string-keyed map.
     */
    override val descriptor: SerialDescriptor =
        delegateSerializer.descriptor

    override fun serialize(
        encoder: Encoder,
        value: Map<String, @Serializable(with = AnySerializer::class) Any>,
    ) {
        encoder.encodeSerializableValue(delegateSerializer, value)
    }

    /**
     * Both directions hand the whole map to the delegate, so no per-entry work happens here.
     */
    override fun deserialize(decoder: Decoder): Map<String, @Serializable(with = AnySerializer::class) Any> =
        decoder.decodeSerializableValue(delegateSerializer)
}
