/*
 * Converts a DittoAttachmentToken to and from a four-field structure: a CRDT type tag, the raw id
 * bytes, the length and a string-to-string metadata map. Encoding always writes the attachment
 * CRDT tag from the FFI enum rather than anything stored on the token. Decoding takes a sequential
 * fast path when the format allows it. Otherwise it reads fields by index in any order, then
 * checks the tag and that every field arrived before building the token.
 */
package live.ditto.serialization

import dittoffi.DittoCrdtType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.UByteArraySerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import live.ditto.DittoAttachmentToken
import live.ditto.DittoCBOR
import live.ditto.DittoError

internal object DittoAttachmentTokenSerializer : KSerializer<DittoAttachmentToken> {
    private val typeSerializer = UInt.serializer()
    private val idBytesSerializer = UByteArraySerializer()
    private val lenSerializer = ULong.serializer()
    private val metadataSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * Element indices 0 to 3 here are the positions that serialize and deserialize pass by number,
     * so reordering these elements requires changing both methods.
     */
    override val descriptor = buildClassSerialDescriptor("live.ditto.DittoAttachmentToken") {
        element(DittoCBOR.typeString, typeSerializer.descriptor)
        element("_id", idBytesSerializer.descriptor)
        element("_len", lenSerializer.descriptor)
        element("_meta", metadataSerializer.descriptor)
    }

    override fun serialize(encoder: Encoder, value: DittoAttachmentToken) {
        encoder.encodeStructure(descriptor) {
            encodeSerializableElement(descriptor, 0, typeSerializer, DittoCrdtType.Attachment.value)
            encodeSerializableElement(descriptor, 1, idBytesSerializer, value.idBytes)
            encodeSerializableElement(descriptor, 2, lenSerializer, value.len)
            encodeSerializableElement(descriptor, 3, metadataSerializer, value.metadata)
        }
    }

    override fun deserialize(decoder: Decoder): DittoAttachmentToken = decoder.decodeStructure(descriptor) {
        // Sequential decoding reads elements strictly in descriptor order without asking for
        // indices, and is only taken when the decoder reports that the data arrives in that order.
        if (decodeSequentially()) {
            val type = decodeSerializableElement(descriptor, 0, typeSerializer)
            // The tag is checked before the remaining fields are read, so a wrong tag fails early
            // with FatalError instead of with a decode error further in.
            if (type != DittoCrdtType.Attachment.value) throw DittoError.FatalError("Deserialization of DittoAttachment type failed. Incorrect CRDT type: $type")
            val idBytes = decodeSerializableElement(descriptor, 1, idBytesSerializer)

            val len = decodeSerializableElement(descriptor, 2, lenSerializer)

            val metadata = decodeSerializableElement(descriptor, 3, metadataSerializer)

            DittoAttachmentToken(idBytes, len, metadata)
        } else {
            var localType: UInt? = null
            var localIdBytes: UByteArray? = null
            var localLen: ULong? = null
            var localMetadata: Map<String, String>? = null

            // Fields may arrive in any order or repeat, and a repeated index simply overwrites the
            // earlier value.
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> {
                        localType = decodeSerializableElement(descriptor, 0, typeSerializer)
                    }

                    1 -> {
                        localIdBytes = decodeSerializableElement(descriptor, 1, idBytesSerializer)
                    }

                    2 -> {
                        localLen = decodeSerializableElement(descriptor, 2, lenSerializer)
                    }

                    3 -> {
                        localMetadata = decodeSerializableElement(descriptor, 3, metadataSerializer)
                    }

                    CompositeDecoder.DECODE_DONE -> {
                        break
                    }

                    else -> error("Unexpected index: $index")
                }
            }
            // A tag that never appeared leaves localType null, which also fails this check, so a
            // missing tag is reported as an incorrect type rather than as a missing value.
            if (localType != DittoCrdtType.Attachment.value) throw DittoError.FatalError("Deserialization of DittoAttachment type failed. Incorrect CRDT type: $localType")

            DittoAttachmentToken(
                localIdBytes ?: throw SerializationException("Missing value for `idBytes`"),
                localLen ?: throw SerializationException("Missing value for `len`"),
                localMetadata ?: throw SerializationException("Missing value for `metadata`"),
            )
        }
    }
}
