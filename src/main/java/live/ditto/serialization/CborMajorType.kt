/*
 * Classifies a CBOR initial byte. The companion invoke maps its top three bits to one of eight
 * major types by ordinal, and OtherAdditionalInformation maps the low five bits of a major-type-7
 * byte to the simple value or float kind. Entry order in CborMajorType matters, because each
 * ordinal is taken as the major type number.
 */
package live.ditto.serialization

import kotlin.experimental.and

@Suppress("EnumEntryName")
internal enum class CborMajorType{
    Unsigned,
    Negative,
    ByteString,
    TextString,
    Array,
    Map,
    Tag,
    Other;

    private val byteValue = (this.ordinal shl 5).toByte().also {
        println("$this = ${it.toString(2)}")
    }

    /**
     * Kinds of the additional information field under major type 7; here the ordinals are not
     * used, and the companion constants carry the numeric values.
     */
    enum class OtherAdditionalInformation {
        UnassignedLower,
        False,
        True,
        Null,
        Undefined,
        Reserved,
        HalfFloat,
        Float,
        Double,
        Break,
        UnassignedUpper;

        companion object {
            /**
             * These ranges and constants together cover the values 0 through 31 that the five-bit
             * mask can produce.
             */
            private val UNASSIGNED_LOWER = 0.toUByte()..19.toUByte()
            private val FALSE = 20.toUByte()
            private val TRUE = 21.toUByte()
            private val NULL = 22.toUByte()
            private val UNDEFINED = 23.toUByte()
            private val UNASSIGNED_UPPER = 24.toUByte()
            private val HALF_FLOAT = 25.toUByte()
            private val FLOAT = 26.toUByte()
            private val DOUBLE = 27.toUByte()
            private val RESERVED = 28.toUByte()..30.toUByte()
            private val BREAK = 31.toUByte()

            /**
             * Masks the byte to its low five bits before matching, e.g. 0xFB gives 27, which maps
             * to Double, and 0xF4 gives 20, which maps to False.
             */
            operator fun invoke(byte: UByte): OtherAdditionalInformation {
                val additionalInformation = CborMajorType.getAdditionalInformation(byte)

                return when {
                    additionalInformation in UNASSIGNED_LOWER -> UnassignedLower
                    additionalInformation == FALSE -> False
                    additionalInformation == TRUE -> True
                    additionalInformation == NULL -> Null
                    additionalInformation == UNDEFINED -> Undefined
                    additionalInformation == UNASSIGNED_UPPER -> UnassignedUpper
                    additionalInformation == HALF_FLOAT -> HalfFloat
                    additionalInformation == FLOAT -> Float
                    additionalInformation == DOUBLE -> Double
                    additionalInformation in RESERVED -> Reserved
                    additionalInformation == BREAK -> Break
                    else -> error("Invalid additional information for CBOR: 0b${byte.toString(2)}")
                }
            }
        }
    }

    companion object {
        /**
         * Keeps the low five bits, the additional information field, and drops the three
         * major-type bits.
         */
        private const val additionalInformationMask: Byte = 0b00011111
        fun getAdditionalInformation(value: Byte): Byte {
            return value and additionalInformationMask
        }

        fun getAdditionalInformation(value: UByte): UByte {
            return value and additionalInformationMask.toUByte()
        }

        operator fun invoke(value: UByte): CborMajorType {
            // Widening to Int keeps the unsigned value 0 to 255, so shifting right by 5 yields an
            // index from 0 to 7.
            return invoke(value.toInt())
        }

        /**
         * Any Int from 0 to 255 resolves, e.g. 0x60 = 96, and 96 ushr 5 = 3 selects TextString;
         * any value outside that range gives no entry and fails checkNotNull with
         * IllegalStateException.
         */
        operator fun invoke(value: Int): CborMajorType {
            // The major type lives in the top three bits
            val majorType = CborMajorType.values().getOrNull(value ushr 5)
            checkNotNull(majorType) {
                "Could not find major CBOR type for 0b${value.toString(2)}"
            }
            return majorType
        }
    }
}
