/*
 * Checks the CBOR encoder and decoder used for documents. It covers round trips through the map
 * and any-value serializers, decoding of indefinite-length items and half-precision floats,
 * counters and registers inside documents, and rejection of every truncated prefix of a valid
 * encoding. Byte arrays are turned into lists before comparing, because arrays compare by
 * identity.
 */
package live.ditto.serialization

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.serialization.Serializable
import live.ditto.DittoCounter
import live.ditto.DittoRegister

class CborFormatTest {
    @Serializable
    data class Crdts(val counter: DittoCounter, val register: DittoRegister)

    /**
     * The sample spans small ints, longs beyond Int range of both signs, Long.MAX_VALUE, a very
     * small negative double, a float, booleans, bytes including -1, and nested lists, maps and a
     * null.
     */
    private val doc: Map<String, Any?> = mapOf(
        "_id" to "abc",
        "int" to 5,
        "negative" to -7,
        "long" to 3_000_000_000L,
        "negativeLong" to -3_000_000_000L,
        "max" to Long.MAX_VALUE,
        "double" to 3.25,
        "tiny" to -1.5e-300,
        "float" to 1.5f,
        "flags" to listOf(true, false),
        "bytes" to byteArrayOf(0, 1, -1),
        "nested" to mapOf("list" to listOf(1, "two", listOf(3.5), mapOf("b" to byteArrayOf(9))), "none" to null),
    )

    /** Byte arrays compare by content. */
    private fun norm(v: Any?): Any? = when (v) {
        is ByteArray -> v.toList()
        is Map<*, *> -> v.mapValues { norm(it.value) }
        is List<*> -> v.map(::norm)
        else -> v
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun documentRoundTrips() {
        val decoded = decodeValueFromCBOR(encodeValueAsCBOR(doc, NullableValueMapSerializer), NullableValueMapSerializer)
        assertEquals(norm(doc), norm(decoded))
        // The AnySerializer round trip yields the same structure as the map serializer.
        assertEquals(norm(doc), norm(decodeValueFromCBOR(encodeValueAsCBOR(doc, AnySerializer), AnySerializer)))
    }

    @Test
    fun indefiniteLengthsAndHalfFloats() {
        // {_ "a": [_ 1, -2, h'0102', 1.5 (half), 0.5 (single)], "s": (_ "ab", "c"), "n": null}
        val input = bytes(
            0xBF, 0x61, 0x61, 0x9F, 0x01, 0x21, 0x42, 0x01, 0x02, 0xF9, 0x3E, 0x00, 0xFA, 0x3F, 0x00, 0x00, 0x00, 0xFF,
            0x61, 0x73, 0x7F, 0x62, 0x61, 0x62, 0x61, 0x63, 0xFF, 0x61, 0x6E, 0xF6, 0xFF,
        )
        // The half-precision 1.5 and single-precision 0.5 both decode as Float, the chunked string
        // joins to "abc", and the byte string becomes a byte list after normalising.
        val expected = mapOf("a" to listOf(1, -2, listOf<Byte>(1, 2), 1.5f, 0.5f), "s" to "abc", "n" to null)
        assertEquals(expected, norm(decodeValueFromCBOR(input, NullableValueMapSerializer)))
    }

    @Test
    fun counterAndRegisterInsideDocumentRoundTrip() {
        val counter = DittoCounter(2.5)
        val register = DittoRegister("hello")
        val encoded = encodeValueAsCBOR(mapOf("counter" to counter, "register" to register), NullableValueMapSerializer)
        // Decoded as a plain map, the counter and register come back as their cbor() forms;
        // decoded with the typed serializer, they equal the original objects.
        assertEquals(mapOf("counter" to counter.cbor(), "register" to register.cbor()), decodeValueFromCBOR(encoded, NullableValueMapSerializer))
        assertEquals(Crdts(counter, register), decodeValueFromCBOR(encoded, Crdts.serializer()))
    }

    @Test
    fun truncatedInputFails() {
        val encoded = encodeValueAsCBOR(doc, NullableValueMapSerializer)
        // Every prefix, from empty up to one byte short, must fail, so no truncation decodes
        // silently.
        for (length in encoded.indices) {
            assertFails("length $length") { decodeValueFromCBOR(encoded.copyOf(length), NullableValueMapSerializer) }
        }
    }
}
