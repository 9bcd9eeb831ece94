/*
 * Holds a document ID as CBOR bytes, and all equality, hashing and string output come from those
 * bytes. The decoded value is computed on first access and cached. Text forms are produced by the
 * native library's query formatting. IDs come either from a document pointer, which copies the
 * native ID bytes, or from an arbitrary value, which is first encoded.
 */
package live.ditto

import dittoffi.StringPrimitiveFormat
import dittoffi.ditto_document_id
import dittoffi.ditto_document_id_query_compatible
import dittoffi.jvm.CDocument
import dittoffi.memScoped
import dittoffi.toByteArray

import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import kotlinx.serialization.Serializable

import live.ditto.serialization.AnySerializer
import live.ditto.serialization.DittoDocumentIdSerializer
import live.ditto.serialization.decodeValueFromCBOR

/**
 * The ID of a [DittoDocument].
 */
@Serializable(with = DittoDocumentIdSerializer::class)
public data class DittoDocumentId internal constructor(internal val idBytes: ByteArray) {
    private var _value: Any? = null
    /**
     * A separate flag is needed because the decoded value may itself be null, so testing _value
     * for null would decode again on every access.
     */
    private var _valueInitialized: Boolean = false

    /**
     * The underlying value of a Document ID, decoded from CBOR on first access.
     */
    public val value: Any?
        get() {
            if (!_valueInitialized) {
                _value = decodeValueFromCBOR(idBytes, deserializer = AnySerializer)
                _valueInitialized = true
            }
            return _value
        }

    public constructor(value: Any) : this(idBytes = validatedCBORByteArrayForValue(value))

    internal operator fun get(key: String): DittoDocumentIdPath =
        DittoDocumentIdPath(this@DittoDocumentId.value, DocumentPathComponent.StringComponent(key))

    internal operator fun get(index: Int): DittoDocumentIdPath =
        DittoDocumentIdPath(this@DittoDocumentId.value, DocumentPathComponent.IntComponent(index))

    public fun toDebugString(): String = "DittoDocumentId($this)"

    override fun toString(): String =
        formattedForQueryString(stringPrimitiveFormat = StringPrimitiveFormat.WithoutQuotes)

    /**
     * Compares by byte contents, because a data class's generated equals would compare the
     * ByteArray by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as DittoDocumentId

        return idBytes.contentEquals(other.idBytes)
    }

    /**
     * Hashes the contents so that equal IDs collide in hash maps and sets.
     */
    override fun hashCode(): Int = idBytes.contentHashCode()

    /**
     * memScoped frees the temporary native array when the block ends, so the result is copied into
     * a Kotlin string inside it.
     */
    internal fun formattedForQueryString(stringPrimitiveFormat: StringPrimitiveFormat): String =
        memScoped {
            ditto_document_id_query_compatible(
                idBytes.toUnsignedDynamicArrayAllocCValue(),
                stringPrimitiveFormat,
            ).toKString()
        }

    internal companion object {
        fun fromDocPtr(docPtr: CPointer<CDocument>): DittoDocumentId {
            val idSlice = ditto_document_id(docPtr).toByteArray()
            return DittoDocumentId(idSlice)
        }
    }
}
