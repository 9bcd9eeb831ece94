package live.ditto

import dittoffi.PathAccessorType
import dittoffi.ditto_document_get_cbor_with_path_type
import dittoffi.jvm.CDocument
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.memScoped
import kotlinx.cinterop.placeTo
import kotlinx.cinterop.pointed
import kotlinx.cinterop.readBytes
import kotlinx.serialization.DeserializationStrategy
import live.ditto.serialization.NullableAnySerializer
import live.ditto.serialization.decodeValueFromCBOR

/**
 * Gets the value at a sequence of [DocumentPathComponent] in the given value
 */
internal fun valueAtPath(initialValue: Any?, pathComponents: List<DocumentPathComponent>): Any? {
    // Steps apply left to right, and a null result stays null to the end because null is neither a
    // Map nor a List. Example: path ["a", 1] on {"a": [4, 7]} gives 7.
    return pathComponents.fold(initialValue) { acc, pathComponent ->
        when (pathComponent) {
            is DocumentPathComponent.StringComponent -> {
                // A string key applied to a list or a scalar gives null rather than failing.
                if (acc is Map<*, *>) {
                    acc[pathComponent.value]
                } else {
                    null
                }
            }
            is DocumentPathComponent.IntComponent -> {
                if (acc is List<*>) {
                    // An index at or past the end of the list gives null instead of throwing.
                    if (pathComponent.value >= acc.size) {
                        null
                    } else {
                        acc[pathComponent.value]
                    }
                } else {
                    null
                }
            }
        }
    }
}

/**
 * Gets the value from the document at the specified path with the specified [PathAccessorType].
 *
 * @param  path  the path to retrieve value from
 * @param  docPtr  the underlying document pointer
 * @param  pathType  the path accessor type to indicate how to retrieve data
 *
 * @return  the value from the document, or null if the path wasn't found
 *
 */
fun valueAtPathInDocumentWithType(
    path: String,
    docPtr: CPointer<CDocument>,
    pathType: PathAccessorType
): Any? {
    val result = ditto_document_get_cbor_with_path_type(docPtr, path, pathType)
    return memScoped {
        // The returned struct is copied into this memScoped arena so its fields can be read. Any
        // nonzero status code is reported as null, the same as a missing path.
        val pointedResult = result.placeTo(this).pointed
        if (pointedResult.status_code != 0) {
            return null
        }
        val freshCBORCopy = pointedResult.cbor
        // The bytes are copied into a Kotlin array before decoding. An empty buffer is also
        // treated as no value.
        val responseBytes = freshCBORCopy.array.readBytes(freshCBORCopy.size.toInt())
        if (responseBytes.isEmpty()) {
            return null
        }
        // Attachment paths decode into a DittoAttachmentToken. Every other accessor type decodes
        // into plain values.
        val serializer: DeserializationStrategy<Any?> = when (pathType) {
            PathAccessorType.Attachment -> {
                DittoAttachmentToken.serializer()
            }

            else -> {
                NullableAnySerializer
            }
        }

        return decodeValueFromCBOR(
            responseBytes,
            serializer
        )
    }
}

/**
 * Only Double and Float are accepted. Integer values give null rather than being converted.
 */
internal fun doubleFromValue(value: Any?): Double? {
    return when (value) {
        is Double -> value
        is Float -> value.toDouble()
        else -> null
    }
}

/**
 * Narrowing a Double can lose precision, and values beyond the Float range become infinity.
 */
internal fun floatFromValue(value: Any?): Float? {
    return when (value) {
        is Float -> value
        is Double -> value.toFloat()
        else -> null
    }
}
