package live.ditto

import dittoffi.DynamicArray
import dittoffi.ditto_validate_document_id
import dittoffi.memScoped
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.alloc
import kotlinx.cinterop.cPointer
import kotlinx.cinterop.readBytes
import live.ditto.serialization.AnySerializer
import live.ditto.serialization.encodeValueAsCBOR

/**
 * Converts the value to [ByteArray] in the Canonical CBOR format for [DittoDocumentID].
 */
internal fun validatedCBORByteArrayForValue(value: Any): ByteArray {
    // The value is encoded first so that these exact bytes can be returned when the core gives
    // back no canonical form.
    val cborBytesArray = encodeValueAsCBOR(value, AnySerializer)
    memScoped {
        // The handle lives in the memScoped arena, so its bytes must be copied out with readBytes
        // before the block ends.
        val canonicalCBORHandle = alloc<DynamicArray<UByteVar>>()
        wrapLMDB {
            ditto_validate_document_id(
                toUnsignedDynamicArrayAllocCValue(cborBytesArray),
                canonicalCBORHandle.cPointer
            )
        }
        val outputArray = canonicalCBORHandle.array.readBytes(canonicalCBORHandle.size)
        // if there's no output, we assume your raw bytes are already valid Canonical CBOR
        return if (outputArray.isEmpty()) cborBytesArray else outputArray
    }
}
