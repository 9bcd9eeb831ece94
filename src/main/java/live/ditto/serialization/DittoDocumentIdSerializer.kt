/*
 * Delegates both directions to AnySerializer, so a document id is encoded exactly as its wrapped
 * value and shares that serializer's descriptor.
 */
package live.ditto.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import live.ditto.DittoDocumentId

/**
 * Internal serializer that converts a DittoDocumentId to and from its underlying value via AnySerializer.
 */
internal object DittoDocumentIdSerializer : KSerializer<DittoDocumentId> {
    private val delegateSerializer = AnySerializer

    override val descriptor = delegateSerializer.descriptor

    override fun deserialize(decoder: Decoder): DittoDocumentId {
        return DittoDocumentId(decoder.decodeSerializableValue(delegateSerializer))
    }

    override fun serialize(encoder: Encoder, value: DittoDocumentId) {
        // Requires a non-null wrapped value, because a null one throws at the non-null assertion
        // before anything is written.
        encoder.encodeSerializableValue(delegateSerializer, value.value!!)
    }
}
