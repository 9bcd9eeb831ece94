/*
 * Implements BinaryFormat with two engines. Encoding goes through a kotlinx-serialization-cbor
 * instance built once from the same configuration flags and serializers module. Decoding runs a
 * new CborReader over the bytes on each call.
 */
package live.ditto.serialization.cbor

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModule
import live.ditto.serialization.cbor.internal.CborReader

/**
 * CBOR format. Encoding is handed on to kotlinx-serialization-cbor built with the same flags;
 * decoding is done by [CborReader]. Instances come from the `Cbor { }` factory.
 */
@OptIn(ExperimentalSerializationApi::class)
public sealed class Cbor(
    public val configuration: CborConfiguration,
    override val serializersModule: SerializersModule,
) : BinaryFormat {
    /**
     * The module is captured as `module` because inside the builder `serializersModule` names the
     * builder's own property, not this format's.
     */
    private val writer = serializersModule.let { module ->
        kotlinx.serialization.cbor.Cbor {
            encodeDefaults = configuration.encodeDefaults
            ignoreUnknownKeys = configuration.ignoreUnknownKeys
            useDefiniteLengthEncoding = configuration.useDefiniteLengthEncoding
            alwaysUseByteString = configuration.alwaysUseByteString
            serializersModule = module
        }
    }

    override fun <T> encodeToByteArray(serializer: SerializationStrategy<T>, value: T): ByteArray =
        writer.encodeToByteArray(serializer, value)

    /**
     * A new reader per call, so no cursor state carries over between decodes.
     */
    override fun <T> decodeFromByteArray(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T =
        CborReader(this, bytes).decodeSerializableValue(deserializer)
}
