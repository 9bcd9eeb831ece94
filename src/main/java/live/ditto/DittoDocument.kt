package live.ditto

import dittoffi.jvm.CDocument

import kotlinx.cinterop.CPointer

import live.ditto.serialization.NullableValueMapSerializer

/**
 * A document, stored in a collection.
 */
public class DittoDocument internal constructor(
    docPtr: CPointer<CDocument>,
) {
    internal val docHandleWrapper = DocumentHandleWrapper(docPtr)

    /**
     * The ID of this document.
     */
    @JvmField
    public val id: DittoDocumentId = DittoDocumentId.fromDocPtr(docPtr = docPtr)

    /**
     * Null means not yet decoded. The first read of value decodes the whole document once, and
     * later reads reuse the cached map.
     */
    private var _value: Map<String, Any?>? = null

    /**
     * The contents of this document, decoded from CBOR on first access and
     * cached afterwards.
     */
    public val value: Map<String, Any?>
        get() {
            if (_value == null) _value = decodeEntireDocument(docHandleWrapper.docPtr, NullableValueMapSerializer)

            return _value!!
        }

    /**
     * Reading value here decodes the whole document if it has not been decoded yet.
     */
    override fun toString(): String =
        "DittoDocument - Id: $id value: $value"

    /**
     * Returns an interface to read the [value] dictionary
     * - parameter [key]: The key whose value you wish to read
     */
    public fun get(key: String): DittoDocumentPath {
        val sanitizedKey = DocumentPathSanitizer.sanitizeStringKey(key, isInitial = true)
        return DittoDocumentPath(docHandleWrapper, path = sanitizedKey)
    }
}
