package live.ditto.serialization.cbor.internal

import java.io.ByteArrayOutputStream
import java.io.EOFException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.SerializersModule
import live.ditto.serialization.cbor.Cbor

private const val FALSE = 0xF4
private const val TRUE = 0xF5
private const val NULL = 0xF6
private const val BREAK = 0xFF

/**
 * Decodes CBOR. The readers that [beginStructure] opens for arrays, maps and byte strings are
 * CborReaders on the same input, so nested values reach serializers through a CborReader too.
 * [size] counts a container's elements (-1 when it ends in a break): entries when a map is read
 * as a class by key name ([byName]), keys plus values otherwise. [bytes] holds a byte string read
 * as a list of bytes.
 */
@OptIn(ExperimentalSerializationApi::class)
internal class CborReader private constructor(
    private val cbor: Cbor,
    private val input: Input,
    private val size: Long,
    private val byName: Boolean,
    private val bytes: ByteArray?,
) : AbstractDecoder() {
    constructor(cbor: Cbor, data: ByteArray) : this(cbor, Input(data), 0, false, null)

    private var index = 0

    override val serializersModule: SerializersModule get() = cbor.serializersModule

    /**
     * The next initial byte (0 to 255) without consuming it, or null at the end of input.
     */
    fun peek(): Int? = input.peek()

    override fun decodeNotNullMark(): Boolean = peek() != NULL

    override fun decodeNull(): Nothing? = if (input.read() == NULL) null else fail("null")

    override fun decodeBoolean(): Boolean = when (input.read()) {
        FALSE -> false
        TRUE -> true
        else -> fail("boolean")
    }

    override fun decodeLong(): Long {
        val arg = input.head()
        return when (input.major) {
            0 -> arg
            1 -> -1 - arg
            else -> fail("integer")
        }
    }

    override fun decodeByte(): Byte = bytes?.get(index - 1) ?: decodeLong().toByte()
    override fun decodeShort(): Short = decodeLong().toShort()
    override fun decodeInt(): Int = decodeLong().toInt()
    override fun decodeChar(): Char = decodeLong().toInt().toChar()
    override fun decodeFloat(): Float = decodeDouble().toFloat()

    override fun decodeDouble(): Double {
        val arg = input.head()
        if (input.major != 7) fail("float")
        return when (input.info) {
            25 -> half(arg.toInt()).toDouble()
            26 -> Float.fromBits(arg.toInt()).toDouble()
            27 -> Double.fromBits(arg)
            else -> fail("float")
        }
    }

    override fun decodeString(): String = input.string(3).toString(Charsets.UTF_8)

    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int {
        val name = decodeString()
        val i = enumDescriptor.getElementIndex(name)
        if (i == CompositeDecoder.UNKNOWN_NAME) throw SerializationException("Unknown ${enumDescriptor.serialName} '$name'")
        return i
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        val arg = input.head()
        return when (input.major) {
            2 -> input.bytes(arg).let { CborReader(cbor, input, it.size.toLong(), false, it) }
            4 -> CborReader(cbor, input, arg, false, null)
            5 -> if (descriptor.kind == StructureKind.MAP) {
                CborReader(cbor, input, if (arg < 0) arg else arg * 2, false, null)
            } else {
                CborReader(cbor, input, arg, true, null)
            }
            else -> fail("array or map")
        }
    }

    override fun endStructure(descriptor: SerialDescriptor) {
        if (size < 0 && input.read() != BREAK) fail("break")
    }

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        while (if (size < 0) input.peek() != BREAK else index < size) {
            index++
            if (!byName) return index - 1
            val name = decodeString()
            val i = descriptor.getElementIndex(name)
            if (i != CompositeDecoder.UNKNOWN_NAME) return i
            if (!cbor.configuration.ignoreUnknownKeys) {
                throw SerializationException("Unknown key '$name' for ${descriptor.serialName}")
            }
            input.skip()
        }
        return CompositeDecoder.DECODE_DONE
    }

    /**
     * Cursor over the encoded bytes, shared by a reader and the readers it opens.
     */
    private class Input(private val data: ByteArray) {
        private var pos = 0
        var major = 0
        var info = 0

        fun peek(): Int? = if (pos < data.size) data[pos].toInt() and 0xFF else null

        fun read(): Int = peek()?.also { pos++ } ?: throw EOFException("CBOR input ends early")

        /**
         * Reads an initial byte into [major] and [info] and returns its argument: a value, a
         * length, float bits, or -1 for an indefinite length.
         */
        fun head(): Long {
            val b = read()
            major = b shr 5
            info = b and 31
            if (major == 6) throw SerializationException("CBOR tags are not supported")
            return when {
                info < 24 -> info.toLong()
                info < 28 -> (1..(1 shl (info - 24))).fold(0L) { acc, _ -> (acc shl 8) or read().toLong() }
                info == 31 && major > 1 -> -1
                else -> throw SerializationException("Invalid CBOR initial byte $b")
            }
        }

        /**
         * The content of a byte or text string whose head gave [len]; chunks are joined.
         */
        fun bytes(len: Long): ByteArray {
            if (len >= 0) {
                if (len > data.size - pos) throw EOFException("CBOR input ends early")
                return data.copyOfRange(pos, pos + len.toInt()).also { pos += len.toInt() }
            }
            val out = ByteArrayOutputStream()
            while (peek() != BREAK) out.write(bytes(head()))
            pos++
            return out.toByteArray()
        }

        fun string(expected: Int): ByteArray {
            val len = head()
            if (major != expected) throw SerializationException("Expected CBOR major type $expected, got $major")
            return bytes(len)
        }

        /**
         * Reads past one whole item, nested items included.
         */
        fun skip() {
            val len = head()
            when (major) {
                2, 3 -> bytes(len)
                4, 5 -> if (len < 0) {
                    while (peek() != BREAK) skip()
                    pos++
                } else {
                    for (i in 1..(if (major == 5) len * 2 else len)) skip()
                }
                7 -> if (info == 31) throw SerializationException("Unexpected CBOR break")
            }
        }
    }

    private fun fail(expected: String): Nothing = throw SerializationException("Expected CBOR $expected")

    /**
     * Half-precision bits to Float.
     */
    private fun half(bits: Int): Float {
        val exp = (bits shr 10) and 31
        val mant = bits and 0x3FF
        val abs = when (exp) {
            0 -> Math.scalb(mant.toFloat(), -24)
            31 -> if (mant == 0) Float.POSITIVE_INFINITY else Float.NaN
            else -> Math.scalb((mant + 1024).toFloat(), exp - 25)
        }
        return if ((bits and 0x8000) != 0) -abs else abs
    }
}
