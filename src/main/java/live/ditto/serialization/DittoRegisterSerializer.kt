/*
 * Serializes a DittoRegister through the map from its cbor(), using NullableValueMapSerializer so
 * the map may hold null values, and on decode checks the type entry before wrapping the value
 * entry.
 */
package live.ditto.serialization

import dittoffi.DittoCrdtType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import live.ditto.DittoCBOR
import live.ditto.DittoError
import live.ditto.DittoRegister

internal object DittoRegisterSerializer : KSerializer<DittoRegister> {
    private val delegateSerializer = NullableValueMapSerializer

    override val descriptor = buildClassSerialDescriptor("live.ditto.DittoRegister") {
        element("entries", delegateSerializer.descriptor)
    }

    override fun serialize(encoder: Encoder, value: DittoRegister) {
        val cborMap = value.cbor()
        encoder.encodeSerializableValue(delegateSerializer, cborMap)
    }

    override fun deserialize(decoder: Decoder): DittoRegister {
        val cborMap = decoder.decodeSerializableValue(delegateSerializer)

        if (cborMap[DittoCBOR.typeString] != DittoCrdtType.Register.value.toInt()) throw DittoError.FatalError("Deserialization of DittoRegister type failed. Incorrect CRDT type: ${cborMap[DittoCBOR.typeString]}")
        // An absent value entry and a null one both yield a register holding null, since the map
        // lookup returns null in either case.
        return DittoRegister(cborMap[DittoCBOR.valueString])
    }
}
