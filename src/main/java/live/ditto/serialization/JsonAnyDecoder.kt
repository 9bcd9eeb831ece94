/*
 * Decodes JSON into untyped Kotlin values by wrapping another JsonDecoder and reading whole JSON
 * elements from it. Structure reads get a fresh JsonAnyDecoder over the same delegate, and its
 * decodeElementIndex hands out indices in order. Each value read pulls the next element from the
 * delegate and converts it according to its JSON kind.
 */
package live.ditto.serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModule

@OptIn(SealedSerializationApi::class)
class JsonAnyDecoder(
    override val serializersModule: SerializersModule,
    override val json: Json,
    private val delegate: JsonDecoder,
    private var elementIndex: Int = 0,
) : AbstractDecoder(), JsonDecoder {
    override fun decodeJsonElement(): JsonElement = delegate.decodeJsonElement()

    /**
     * Hands out 0, 1 and so on in order without looking at the input. For a descriptor with two
     * elements it returns 0, then 1, then DECODE_DONE on every later call.
     */
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int =
        if (elementIndex < descriptor.elementsCount) {
            elementIndex++
        } else {
            CompositeDecoder.DECODE_DONE
        }

    /**
     * The nested decoder shares the delegate and starts its own indices at 0.
     */
    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder =
        JsonAnyDecoder(serializersModule, json, delegate)

    // Maps the next JSON element to plain Kotlin values: objects to maps, arrays as is,
    // and non-string primitives to null, booleans, ints or doubles where they parse as such.
    @Suppress("UNCHECKED_CAST")
    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T =
        when (val element = delegate.decodeJsonElement()) {
            is JsonObject -> json.decodeFromJsonElement(MapSerializer, element)
            is JsonArray -> element
            is JsonPrimitive ->
                if (element.isString) {
                    element.content
                } else {
                    // Non-string primitives are matched on their raw text, so the literals null,
                    // true and false become null, true and false.
                    when (element.content) {
                        "" -> ""
                        "null" -> null
                        "true" -> true
                        "false" -> false
                        else ->
                            if (element.content.toIntOrNull() != null) {
                                // Whole numbers that fit an Int stay Int, as 42 does; 3000000000
                                // fails toIntOrNull and falls through to Double as 3.0E9.
                                element.content.toInt()
                            } else {
                                if (element.content.toDoubleOrNull() != null) {
                                    element.content.toDouble()
                                } else {
                                    // Text that parses as neither number is returned as its raw
                                    // string.
                                    element.content
                                }
                            }
                    }
                }
        } as T

    /**
     * Returns the raw JsonElement, unlike decodeSerializableValue, which converts it.
     */
    override fun decodeValue(): Any = delegate.decodeJsonElement()
}
