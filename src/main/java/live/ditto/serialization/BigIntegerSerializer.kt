/*
 * Converts java.math.BigInteger to and from its decimal digit string, writing JSON output as a
 * bare number.
 */
package live.ditto.serialization

import java.math.BigInteger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.jsonPrimitive
import live.ditto.toBigInteger

class BigIntegerSerializer : KSerializer<BigInteger> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.math.BigInteger", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): BigInteger {
        // With JSON, the primitive's content is taken whether the number was written bare or
        // quoted, so both 123 and "123" parse; other formats read a plain string.
        val string = if (decoder is JsonDecoder) {
            decoder.decodeJsonElement().jsonPrimitive.content
        } else {
            decoder.decodeString()
        }
        return string.toBigInteger()
    }

    override fun serialize(encoder: Encoder, value: BigInteger) {
        val valueString = value.toString()

        if (encoder is JsonEncoder) {
            // An unquoted literal puts the digits straight into the JSON, e.g.
            // 12345678901234567890 appears as a number and never passes through Double; other
            // formats store it as a string.
            encoder.encodeJsonElement(JsonUnquotedLiteral(valueString))
        } else {
            encoder.encodeString(valueString)
        }
    }
}
