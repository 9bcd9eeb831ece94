package live.ditto

import dittoffi.DittoCrdtType
import kotlinx.serialization.Serializable
import live.ditto.serialization.DittoRegisterSerializer

/**
 * A Register type.
 *
 * "Register" is a fancy term for a thing that contains a single value.
 * We can think of it like a String variable, in which we only need to keep the value of the str,
 * which updates whenever we decide we want to update it.
 */
@Serializable(with = DittoRegisterSerializer::class)
public open class DittoRegister
public constructor(public open var value: Any?) {

    public val string: String?
        get() = value as? String

    public val stringValue: String
        get() = string ?: ""

    public val booleanValue: Boolean
        get() = value as? Boolean ?: false

    // Only a boxed Int matches, so a Long or Double value yields null rather than a converted
    // number.
    public val int: Int?
        get() = value as? Int

    public val intValue: Int
        get() = int ?: 0

    public val float: Float?
        get() = value as? Float

    public val floatValue: Float
        get() = float ?: 0f

    public val double: Double?
        get() = value as? Double

    public val doubleValue: Double
        get() = double ?: 0.0

    // The cast checks only that value is a List; element types are unchecked.
    @Suppress("UNCHECKED_CAST")
    public val list: List<Any>?
        get() = value as? List<Any>

    public val listValue get() = list ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    public val map: Map<String, Any>?
        get() = value as? Map<String, Any>

    public val mapValue get() = map ?: emptyMap()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DittoRegister) return false

        if (value != other.value) return false

        return true
    }

    // Equality and hash use only value, which is mutable, so changing value while the register is
    // a hash set element or map key loses it there.
    override fun hashCode(): Int = value?.hashCode() ?: 0

    public fun cbor(): Map<String, Any?> {
        return mapOf(DittoCBOR.typeString to DittoCrdtType.Register.value.toInt(), DittoCBOR.valueString to value)
    }
}
