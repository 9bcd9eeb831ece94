/*
 * Serializes string-keyed maps whose values may be null by handing the whole map to the library's
 * map serializer, paired with NullableAnySerializer for values. An entry such as "a" to null is
 * therefore written as a null value.
 */
package live.ditto.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes and deserializes [Map] of [String]-[Any] pairs, using the [NullableAnySerializer]
 * for all (primitive/nullable) value types.
 */
public object NullableValueMapSerializer : KSerializer<Map<String, @Serializable(with = NullableAnySerializer::class) Any?>> {
    /**
     * The explicit type lets the delegate match this object's own KSerializer type parameter.
     */
    private val delegateSerializer: KSerializer<Map<String, @Serializable(with = NullableAnySerializer::class) Any?>> =
        MapSerializer(String.serializer(), NullableAnySerializer)

    /**
     * Taking the delegate's descriptor keeps the outward shape a plain map.
     */
    override val descriptor: SerialDescriptor =
        delegateSerializer.descriptor

    override fun serialize(
        encoder: Encoder,
        value: Map<String, @Serializable(with = NullableAnySerializer::class) Any?>,
    ) {
        encoder.encodeSerializableValue(delegateSerializer, value)
    }

    override fun deserialize(decoder: Decoder): Map<String, @Serializable(with = NullableAnySerializer::class) Any?> =
        decoder.decodeSerializableValue(delegateSerializer)
}
