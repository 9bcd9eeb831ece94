package live.ditto.serialization.cbor

/**
 * The flags of a [Cbor] instance, as set in the `Cbor { }` builder.
 */
public class CborConfiguration internal constructor(
    public val encodeDefaults: Boolean,
    public val ignoreUnknownKeys: Boolean,
    public val useDefiniteLengthEncoding: Boolean,
    public val alwaysUseByteString: Boolean,
)
