/*
 * Addresses one location inside a native document, and both reads and writes the value there.
 * Child paths are built by appending a sanitized key or a bracketed index to the parent's path
 * string, while the document pointer, id and results collector pass down unchanged. Each write
 * runs its native call through wrapLMDB and, once that returns, adds a matching update result to
 * the shared collector, so the recorded results follow the order of the calls. Typed getters ask
 * the native side for one accessor type; the Value variants swap a null result for a fixed
 * default.
 */
package live.ditto

import dittoffi.PathAccessorType
import dittoffi.ditto_document_increment_counter
import dittoffi.ditto_document_remove
import dittoffi.ditto_document_set_cbor
import dittoffi.ditto_document_set_cbor_with_timestamp
import dittoffi.jvm.CDocument
import dittoffi.memScoped

import kotlinx.cinterop.CPointer

import live.ditto.serialization.NullableAnySerializer
import live.ditto.serialization.encodeValueAsCBOR

/**
 * A mutation of a particular document path
 */
class DittoMutableDocumentPath private constructor(
    private val docPtr: CPointer<CDocument>,
    private val resultsWrapper: UpdateResultsWrapper,
    val docId: DittoDocumentId,
    val path: String
) {
    /**
     * Builds a root path from the first key, sanitized with isInitial = true;
     * DittoMutableDocument.get uses this constructor.
     */
    internal constructor(
        docId: DittoDocumentId,
        initialPath: String,
        docPtr: CPointer<CDocument>,
        resultsWrapper: UpdateResultsWrapper,
    ) : this(
        docPtr = docPtr,
        resultsWrapper = resultsWrapper,
        docId = docId,
        path = DocumentPathSanitizer.sanitizeStringKey(key = initialPath, isInitial = true)
    )
    /**
     * The component is appended with no separator, so callers pass it already in path form: parent
     * "tags" with component "[3]" gives "tags[3]".
     */
    constructor(
        documentPath: DittoMutableDocumentPath,
        component: String
    ) : this(
        docPtr = documentPath.docPtr,
        resultsWrapper = documentPath.resultsWrapper,
        docId = documentPath.docId,
        path = "${documentPath.path}$component"
    )

    /** An empty `key` returns this path unchanged. **/
    operator fun get(key: String): DittoMutableDocumentPath = when {
        key.isEmpty() -> this
        else -> DittoMutableDocumentPath(
            documentPath = this,
            component = DocumentPathSanitizer.sanitizeStringKey(key = key)
        )
    }
    /**
     * No check is made here on the index, so a negative number still yields a path such as
     * "items[-1]".
     */
    operator fun get(index: Int): DittoMutableDocumentPath =
        DittoMutableDocumentPath(
            documentPath = this,
            component = "[$index]"
        )
    @JvmOverloads
    @Throws(DittoError::class)
    fun set(value: Any?, isDefault: Boolean = false) {
        // The CBOR buffer is allocated within this scope, and the native set call runs inside it.
        memScoped {
            // Encodes the value to CBOR with the nullable-any serializer, then converts the bytes
            // into the form the native setters take.
            val cborBytes = toUnsignedDynamicArrayAllocCValue(
                encodeValueAsCBOR(
                    value = value,
                    serializer = NullableAnySerializer
                )
            )
            wrapLMDB({
                // With isDefault the value goes through the timestamped setter with a timestamp of
                // 0; otherwise the setter without a timestamp is used.
                if (isDefault) {
                    ditto_document_set_cbor_with_timestamp(
                        doc_ptr = this@DittoMutableDocumentPath.docPtr,
                        at_path = this@DittoMutableDocumentPath.path,
                        cbor_bytes = cborBytes,
                        timestamp = 0u
                    )
                } else {
                    ditto_document_set_cbor(
                        doc_ptr = this@DittoMutableDocumentPath.docPtr,
                        at_path = this@DittoMutableDocumentPath.path,
                        cbor_bytes = cborBytes
                    )
                }
            })
        }
        // Logged only after the native write returns, and with the caller's original value rather
        // than its CBOR encoding.
        resultsWrapper.add(
            DittoUpdateResult.Set(
                docId = docId,
                path = this@DittoMutableDocumentPath.path,
                value = value
            )
        )
    }
    @Throws(DittoError::class)
    fun remove() {
        wrapLMDB({
            ditto_document_remove(
                doc_ptr = this@DittoMutableDocumentPath.docPtr,
                at_path = this@DittoMutableDocumentPath.path,
            )
        })
        // Logged as Removed only after the native removal returns.
        resultsWrapper.add(
            DittoUpdateResult.Removed(
                docId = docId,
                path = this@DittoMutableDocumentPath.path,
            )
        )
    }

    /**
     * The amount is passed through unchanged, so a negative amount reaches the native counter call
     * as given.
     */
    internal fun increment(amount: Double) {
        wrapLMDB({
            ditto_document_increment_counter(
                doc_ptr = this@DittoMutableDocumentPath.docPtr,
                at_path = this@DittoMutableDocumentPath.path,
                amount = amount,
            )
        })
        resultsWrapper.add(
            DittoUpdateResult.Incremented(
                docId = docId,
                path = this@DittoMutableDocumentPath.path,
                amount = amount,
            )
        )
    }

    /**
     * Every getter reads through the native document on each call; this path caches nothing.
     */
    fun getValue(): Any? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Any)
    /**
     * The safe cast turns a value of another type into null instead of throwing; getStringValue
     * then maps that null to "".
     */
    fun getString(): String? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.String) as? String?
    fun getStringValue(): String = getString() ?: ""
    fun getBoolean(): Boolean? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Bool) as? Boolean?
    fun getBooleanValue(): Boolean = getBoolean() ?: false
    fun getInt(): Int? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Int) as? Int?
    fun getIntValue(): Int = getInt() ?: 0
    fun getFloat(): Float? =
        floatFromValue(
            value = valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Float)
        )
    fun getFloatValue(): Float = getFloat() ?: 0.0f
    fun getDouble(): Double? =
        doubleFromValue(
            value = valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Double)
        )
    fun getDoubleValue(): Double = getDouble() ?: 0.0
    /**
     * Only the List type is checked at runtime; element types are not, so the cast is unchecked.
     */
    fun getList(): List<Any?>? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Array) as? List<Any?>?
    fun getListValue(): List<Any?> = getList() ?: emptyList()
    /**
     * As with getList, only the Map type is checked, not its key or value types.
     */
    fun getMap(): Map<String, Any?>? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Object)
            as? Map<String, Any?>?
    fun getMapValue(): Map<String, Any?> = getMap() ?: emptyMap()

    /**
     * Attachment tokens are cast directly; counters, next, go through doubleFromValue and yield
     * null when that conversion gives null.
     */
    fun getAttachmentToken(): DittoAttachmentToken? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Attachment)
            as? DittoAttachmentToken?
    fun getCounter(): DittoMutableCounter? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Counter)?.let { value ->
            doubleFromValue(value)?.let { counterValue ->
                DittoMutableCounter(mutableDocumentPath = this, value = counterValue)
            }
        }
    /**
     * Any non-null register value is wrapped with a back reference to this path, so assigning the
     * register's value writes through here.
     */
    fun getRegister(): DittoMutableRegister? =
        valueAtPathInDocumentWithType(path, docPtr, PathAccessorType.Register)?.let { value ->
            DittoMutableRegister(value = value, mutableDocumentPath = this)
        }
}
