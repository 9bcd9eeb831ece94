package live.ditto.serialization.cbor

import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

/**
 * Private, so only this file can build a Cbor from a configuration and module.
 */
private class CborImpl(configuration: CborConfiguration, serializersModule: SerializersModule) :
    Cbor(configuration, serializersModule)

/**
 * Builds a [Cbor] from the flags set in [builderAction]; every flag is false unless set.
 */
public fun Cbor(builderAction: CborBuilder.() -> Unit): Cbor {
    val builder = CborBuilder().apply(builderAction)
    val configuration =
        CborConfiguration(builder.encodeDefaults, builder.ignoreUnknownKeys, builder.useDefiniteLengthEncoding, builder.alwaysUseByteString)
    return CborImpl(configuration, builder.serializersModule)
}

/**
 * Receiver of the `Cbor { }` factory; see [CborConfiguration] for the flags.
 */
public class CborBuilder internal constructor() {
    public var encodeDefaults: Boolean = false
    public var ignoreUnknownKeys: Boolean = false
    public var useDefiniteLengthEncoding: Boolean = false
    public var alwaysUseByteString: Boolean = false
    public var serializersModule: SerializersModule = EmptySerializersModule()
}
