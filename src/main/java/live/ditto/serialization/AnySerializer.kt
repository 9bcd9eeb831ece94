/*
 * Encodes and decodes values whose static type is only Any, choosing the wire form from the
 * runtime value. On write, serialize matches the value against primitives, primitive arrays,
 * lists, string-keyed maps and the Ditto types. If none of those match, it uses a serializer added
 * through registerSerializer. On read, deserialize accepts only JSON decoders, which it hands to
 * JsonAnyDecoder, and CborReader, where the next CBOR header byte picks the Kotlin type: Int or
 * Long, ByteArray, String, List, Map, Boolean, Float or Double.
 */
package live.ditto.serialization

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.IntArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.LongArraySerializer
import kotlinx.serialization.builtins.ShortArraySerializer
import kotlinx.serialization.builtins.UByteArraySerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import live.ditto.DittoAttachment
import live.ditto.DittoCounter
import live.ditto.DittoDocumentId
import live.ditto.DittoRegister
import live.ditto.serialization.cbor.internal.CborReader

public object AnySerializer : KSerializer<Any> {
    /**
     * Stores the serializer for kClass, replacing any earlier one for the same class. Entries are
     * consulted only in serialize's fallback branch, after every built-in case, so registering a
     * serializer for a type such as String or List does not change its encoding, and deserialize
     * never uses them.
     */
    public fun <T : Any> registerSerializer(kClass: KClass<T>, serializer: KSerializer<T>) {
        extraSerializers[kClass] = serializer
    }

    /**
     * Registered serializers keyed by KClass; one map is shared by all users of this singleton
     * object.
     */
    private val extraSerializers: MutableMap<KClass<*>, KSerializer<*>> = mutableMapOf()

    /**
     * Looks up by exact class and makes an unchecked cast to the requested type; a subclass of a
     * registered class is not found, because its KClass is a different key.
     */
    private fun <T: Any?> getExtraSerializerOrNull(kClass: KClass<*>): KSerializer<T>? =
        @Suppress("UNCHECKED_CAST")
        extraSerializers[kClass] as KSerializer<T>?

    override fun serialize(encoder: Encoder, value: Any) {
        // Branch order decides the encoding, since the first matching type wins. Primitives go to
        // the encoder's matching primitive method, while object arrays and lists recurse into
        // AnySerializer for their elements.
        when (value) {
            is Boolean -> encoder.encodeBoolean(value)
            is Char -> encoder.encodeChar(value)
            is Byte -> encoder.encodeByte(value)
            is Short -> encoder.encodeShort(value)
            is Int -> encoder.encodeInt(value)
            is Long -> encoder.encodeLong(value)
            is ULong -> encoder.encodeSerializableValue(ULong.serializer(), value)
            is Float -> encoder.encodeFloat(value)
            is Double -> encoder.encodeDouble(value)
            is String -> encoder.encodeString(value)
            is ByteArray -> encoder.encodeSerializableValue(ByteArraySerializer(), value)
            is UByteArray -> encoder.encodeSerializableValue(UByteArraySerializer(), value)
            is ShortArray -> encoder.encodeSerializableValue(ShortArraySerializer(), value)
            is IntArray -> encoder.encodeSerializableValue(IntArraySerializer(), value)
            is LongArray -> encoder.encodeSerializableValue(LongArraySerializer(), value)
            is Array<*> -> {
                // Object arrays are written element by element with AnySerializer, so every
                // element must itself be a supported type or serialization fails on that element.
                encoder.encodeSerializableValue(
                    ArraySerializer(Any::class, AnySerializer),
                    value as Array<Any>
                )
            }

            is List<*> -> encoder.encodeSerializableValue(ListSerializer(AnySerializer), value as List<Any>)
            is Map<*, *> -> {
                // The map is rejected with SerializationException unless validateStringKeyMap
                // accepts it; only after that check is the unchecked cast to Map<String, Any?>
                // made.
                if (!validateStringKeyMap(value)) {
                    throw SerializationException("Given value is not a Map with String keys: $value")
                }
                // Values are written with NullableValueMapSerializer, the same serializer
                // deserialize uses for CBOR maps.
                encoder.encodeSerializableValue(
                    NullableValueMapSerializer,
                    @Suppress("UNCHECKED_CAST")
                    (value as Map<String, Any?>)
                )
            }

            is DittoAttachment -> encoder.encodeSerializableValue(DittoAttachment.serializer(), value)
            is DittoCounter -> encoder.encodeSerializableValue(DittoCounter.serializer(), value)
            is DittoRegister -> encoder.encodeSerializableValue(DittoRegister.serializer(), value)
            is DittoDocumentId -> encoder.encodeSerializableValue(DittoDocumentId.serializer(), value)
            else -> {
                // Fallback for every other type: uses the serializer registered for the value's
                // exact runtime class, or throws SerializationException naming that class.
                val extraSerializer = getExtraSerializerOrNull<Any?>(value::class)
                    ?: throw SerializationException("Unsupported type: ${value::class}")

                encoder.encodeSerializableValue(extraSerializer, value)
            }
        }
    }

    /**
     * Declared CONTEXTUAL because the shape depends on the runtime value; building a descriptor of
     * this kind needs the InternalSerializationApi opt-in.
     */
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildSerialDescriptor(
        serialName = "live.ditto.serializer.AnySerializer",
        kind = SerialKind.CONTEXTUAL
    )

    override fun deserialize(decoder: Decoder): Any {
        return when (decoder) {
            is JsonDecoder -> {
                // JSON input is re-read through JsonAnyDecoder, built from this decoder's
                // serializers module, getJsonConfig() and the decoder itself, which then decodes
                // with this same serializer.
                JsonAnyDecoder(decoder.serializersModule, getJsonConfig(), decoder).decodeSerializableValue(this)
            }
            is CborReader -> {
                // The header byte is taken with peek() so it can pick a branch before a decode
                // call reads the item; a null result is reported as end of input.
                val currentByte = decoder.peek()?.toUByte() ?: throw SerializationException("EOF!")
                // The top three bits give the major type, e.g. header 0x83 is 131, and 131 ushr 5
                // = 4, which selects Array.
                val majorType = CborMajorType(currentByte)
                when (majorType) {
                    CborMajorType.Unsigned -> {
                        val value = decoder.decodeLong()
                        // Unsigned values that fit in Int are narrowed: 5 becomes Int 5, while
                        // 3000000000 exceeds Int.MAX_VALUE and stays a Long.
                        if (value <= Int.MAX_VALUE ) value.toInt() else value
                    }

                    CborMajorType.Negative -> {
                        val value = decoder.decodeLong()
                        // Negatives down to Int.MIN_VALUE likewise become Int, so -1 is an Int,
                        // while -3000000000 stays a Long.
                        if (value >= Int.MIN_VALUE) value.toInt() else value
                    }

                    CborMajorType.ByteString -> decoder.decodeSerializableValue(ByteArraySerializer())
                    CborMajorType.TextString -> decoder.decodeString()
                    CborMajorType.Array -> {
                        // Arrays become a List whose elements go through NullableAnySerializer.
                        decoder.decodeSerializableValue(ListSerializer(NullableAnySerializer))
                    }

                    CborMajorType.Map -> {
                        decoder.decodeSerializableValue(NullableValueMapSerializer)
                    }

                    // Tagged items fail with IllegalStateException rather than
                    // SerializationException.
                    CborMajorType.Tag -> throw IllegalStateException("Tags are not currently supported!")
                    CborMajorType.Other -> {
                        // For major type 7 the low five bits select the simple value or float
                        // width, e.g. 0xF5 has low bits 21, which maps to True.
                        val additionalInformation = CborMajorType.OtherAdditionalInformation(currentByte)
                        when (additionalInformation) {
                            CborMajorType.OtherAdditionalInformation.False,
                            CborMajorType.OtherAdditionalInformation.True -> decoder.decodeBoolean()
                            CborMajorType.OtherAdditionalInformation.Null -> TODO("This should never happen as the Nullable decoder should catch it.")
                            // Half-precision and single-precision floats both come back as Float
                            // through decodeFloat; 0xF9 has low bits 25, which maps to HalfFloat.
                            CborMajorType.OtherAdditionalInformation.HalfFloat,
                            CborMajorType.OtherAdditionalInformation.Float -> decoder.decodeFloat()
                            CborMajorType.OtherAdditionalInformation.Double -> decoder.decodeDouble()


                            // The remaining simple values end in IllegalStateException from
                            // error(), naming the kind.
                            CborMajorType.OtherAdditionalInformation.Undefined,
                            CborMajorType.OtherAdditionalInformation.Break,
                            CborMajorType.OtherAdditionalInformation.Reserved,
                            CborMajorType.OtherAdditionalInformation.UnassignedUpper,
                            CborMajorType.OtherAdditionalInformation.UnassignedLower ->
                                error("Other type $additionalInformation not supported!")
                        }
                    }
                }
            }

            else -> throw SerializationException("Unsupported decoder: $decoder")
        }
    }
}
