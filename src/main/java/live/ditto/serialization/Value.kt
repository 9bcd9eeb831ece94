package live.ditto.serialization

import kotlinx.serialization.Serializable

/**
 * A generic serializable union type for the cases we are currently supporting.
 */
@Serializable
internal sealed class Value {

    @Serializable
    data class IntValue(val value: Int) : Value()

    @Serializable
    data class StringValue(val value: String) : Value()

    /**
     * Entries are Values themselves, so maps can nest to any depth.
     */
    @Serializable
    data class MapValue(val value: Map<String, Value>) : Value()

    /**
     * A single shared instance, since null carries no payload.
     */
    @Serializable
    object NullValue : Value()

    @Serializable
    data class BooleanValue(val value: Boolean) : Value()
}
