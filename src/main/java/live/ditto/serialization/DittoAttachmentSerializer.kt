/*
 * Serializes DittoAttachment by converting it into a DittoAttachmentToken carrying the same id
 * bytes, length and metadata, then delegating to DittoAttachmentTokenSerializer; reading converts
 * back the same way.
 */
package live.ditto.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import live.ditto.DittoAttachment
import live.ditto.DittoAttachmentToken

public object DittoAttachmentSerializer : KSerializer<DittoAttachment> {
    private val delegateSerializer: DittoAttachmentTokenSerializer = DittoAttachmentTokenSerializer

    /**
     * Reusing the token serializer's descriptor makes an attachment encode exactly like a token,
     * so either serializer reads what the other wrote.
     */
    override val descriptor: SerialDescriptor = delegateSerializer.descriptor

    override fun serialize(encoder: Encoder, value: DittoAttachment) {
        val token = DittoAttachmentToken(value.idBytes, value.len, value.metadata)
        encoder.encodeSerializableValue(delegateSerializer, token)
    }

    override fun deserialize(decoder: Decoder): DittoAttachment {
        val token = decoder.decodeSerializableValue(delegateSerializer)

        return DittoAttachment(token.idBytes, token.len, token.metadata)
    }
}
