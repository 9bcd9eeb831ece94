/*
 * Serializes a DittoCounter by encoding the map returned by its cbor() through the package's
 * MapSerializer, and rebuilds one by decoding such a map, checking its type entry and reading its
 * value entry.
 */
package live.ditto.serialization

import dittoffi.DittoCrdtType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import live.ditto.DittoCBOR
import live.ditto.DittoCounter
import live.ditto.DittoError

internal object DittoCounterSerializer : KSerializer<DittoCounter> {
    private val delegateSerializer = MapSerializer

    override val descriptor = buildClassSerialDescriptor("live.ditto.DittoCounter") {
        element("entries", delegateSerializer.descriptor)
    }

    override fun serialize(encoder: Encoder, value: DittoCounter) {
        val cborMap = value.cbor()
        encoder.encodeSerializableValue(delegateSerializer, cborMap)
    }

    override fun deserialize(decoder: Decoder): DittoCounter {
        val cborMap = decoder.decodeSerializableValue(delegateSerializer)

        // The type entry is compared with the Counter tag converted to Int, so a tag decoded as
        // another numeric type fails this check. The value entry must be a Double for the cast
        // below.
        if (cborMap[DittoCBOR.typeString] != DittoCrdtType.Counter.value.toInt()) throw DittoError.FatalError("Deserialization of DittoCounter type failed. Incorrect CRDT type: ${cborMap[DittoCBOR.typeString]}")
        val value = cborMap[DittoCBOR.valueString] as Double
        return DittoCounter(value)
    }
}
