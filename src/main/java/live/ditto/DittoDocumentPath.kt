package live.ditto

import dittoffi.PathAccessorType

/**
 * Allows you ergonomically access the values in the contents of a document inside a Ditto database
 */
public class DittoDocumentPath internal constructor(
    private val docHandleWrapper: DocumentHandleWrapper,
    private var path: String
) {
    /**
     * Paths are joined by plain string concatenation, so the component must already be in path
     * syntax, such as "[3]" or a sanitized key.
     */
    internal constructor(previousPath: DittoDocumentPath, component: String) : this(
        previousPath.docHandleWrapper,
        previousPath.path.plus(component)
    )

    /**
     * Indexes into the document by the given key, sanitizing it to ensure it
     * follows the rules for being a valid key from this selector.
     */
    public operator fun get(key: String): DittoDocumentPath = when {
        // An empty key adds nothing and returns this same instance instead of a new path.
        key.isEmpty() -> this
        else -> DittoDocumentPath(
            this,
            DocumentPathSanitizer.sanitizeStringKey(key)
        )
    }

    /**
     * Indexes into an array in the document by the given index.
     */
    public operator fun get(index: Int): DittoDocumentPath = DittoDocumentPath(this, "[$index]")

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto register value, fetches the register's current value
     * If path points to a Ditto counter return null
     * Returns Null if path doesn't point to anything
     */
    public val value: Any?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Any)

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto register value, fetches the register's current value
     * If path points to a Ditto counter return null
     * returns Null if path doesn't point to a value of the correct type
     */
    public val string: String?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr,PathAccessorType.String) as? String

    /**
     * Nothing is cached here. Every access goes back to the document through docPtr, and a missing
     * value or one of the wrong type both give "".
     */
    public val stringValue: String
        get() = string ?: ""

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto register value, fetches the register's current value
     * If path points to a Ditto counter return null
     * returns Null if path doesn't point to a value of the correct type
     */
    public val boolean: Boolean?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Bool) as? Boolean

    /**
     * This falls back to false both when the path is missing and when the value is not a Boolean.
     */
    public val booleanValue: Boolean
        get() = boolean ?: false

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto counter value, fetches that counter's current value in integer form
     * If path points to a Ditto register value return null
     * returns Null if path doesn't point to a value of the correct type, or  if error converting
     * Counters values to integers
     */
    public val int: Int?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Int) as? Int

    /**
     * This falls back to 0 when the value is missing, is not an Int, or is a counter that could
     * not be converted.
     */
    public val intValue: Int
        get() = int ?: 0

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto counter value, fetches that counter's current value in float form.
     * If path points to a Ditto register value return null
     * returns Null if path doesn't point to a value of the correct type, or  if error converting
     * Counters values to float values
     */
    public val float: Float?
        get() = floatFromValue(valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Float))

    /**
     * Unlike int, this goes through floatFromValue instead of a plain cast. A null result from it
     * becomes 0f.
     */
    public val floatValue: Float
        get() = float ?: 0f

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto counter value, fetches that counter's current value in double form
     * If path points to a Ditto register value return null
     * returns Null if path doesn't point to a value of the correct type, or  if error converting
     * Counters values to double values
     */
    public val double: Double?
        get() = doubleFromValue(valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Double))

    /**
     * A null result from doubleFromValue, including a failed counter conversion, becomes 0.0.
     */
    public val doubleValue: Double
        get() = double ?: 0.0

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto register value, fetches the register's current value
     * If path points to a Ditto counter return null
     * returns Null if path doesn't point to a value of the correct type
     */
    public val list: List<Any?>?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Array) as? List<Any?>

    /**
     * The as? cast only checks for a List; element types are erased and never verified.
     */
    public val listValue: List<Any?>
        get() = list ?: emptyList()

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto register value, fetches the register's current value
     * If path points to a Ditto counter return null
     * returns Null if path doesn't point to a value of the correct type
     */
    public val map: Map<String, Any?>?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Object) as? Map<String, Any?>

    /**
     * The as? cast only checks for a Map; keys are not verified to be Strings.
     */
    public val mapValue: Map<String, Any?>
        get() = map ?: emptyMap()

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto attachment token, fetches that Ditto attachment token. Note that
     * this returned attachment token is not the attachment itself, but a token that can be paired
     * with `fetchAttachment` to actually load an attachment
     * returns Null if path doesn't point to a value of the correct type, or if the path doesn't
     * point to a attachment token
     */
    public val attachmentToken: DittoAttachmentToken?
        get() = valueAtPathInDocumentWithType(path,docHandleWrapper.docPtr, PathAccessorType.Attachment)
         /**
          * Any other returned type becomes null here instead of throwing a ClassCastException.
          */
         as? DittoAttachmentToken

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto counter value, fetches that Ditto counter
     * returns Null if path doesn't point to a value of the correct type, or if the path doesn't
     * point to a counter
     */
    @get:Throws(DittoError::class)
    public val counter: DittoCounter?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Counter)
            ?.let {
                // This return leaves the whole getter, so a counter value that cannot be read as a
                // Double gives null, not a counter of zero.
                DittoCounter(
                    doubleFromValue(it) ?: return null
                )
            }

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * If path points to a Ditto register value, fetches that Ditto register
     * returns Null if path doesn't point to a value of the correct type, or if the path doesn't
     * point to a register
     */
    public val register: DittoRegister?
        get() = valueAtPathInDocumentWithType(path, docHandleWrapper.docPtr, PathAccessorType.Register)?.let {
            // Any non-null value is wrapped as it is; its type is not checked here.
            DittoRegister(it)
        }
}
