package live.ditto

/**
 * Allows you ergonomically navigate through the contents of an in-memory document ID
 */
internal class DittoDocumentIdPath constructor(
    internal val innerValue: Any?,
    private val pathComponents: List<DocumentPathComponent>
){
    /**
     * Starts a path with a single component. Every later get builds a new list with plus, so
     * earlier paths are never changed.
     */
    constructor(innerValue: Any?,initialPath: DocumentPathComponent) : this(innerValue,
        listOf(initialPath))
    /**
     * The new path shares innerValue with the previous one; only the component list grows by one.
     */
    constructor(previousPath: DittoDocumentIdPath, component: DocumentPathComponent) :
            this(
                previousPath.innerValue,
                previousPath.pathComponents.plus(component)
            )

    /**
     * Accessor for a sub-object within the document id
     * @param key: the name of the field inside the document id to add to the path
     */
    operator fun get(key: String): DittoDocumentIdPath = when {
        // An empty key adds no component and returns this same path, so id[""]["a"] reads the same
        // value as id["a"].
        key.isEmpty() -> this
        else -> DittoDocumentIdPath(this,DocumentPathComponent.StringComponent(key))
    }

    /**
     * Accessor for an element in an array within the document id
     * @param index: the index of the array element to add to the path
     */
    operator fun get(index: Int): DittoDocumentIdPath = DittoDocumentIdPath(
        this, DocumentPathComponent.IntComponent(index))

    /**
     * If path points to a non-null value, fetches that value or null for an explicit JSON null.
     * Returns Null if path doesn't point to anything
     */
    val value: Any?
        get() = valueAtPath(innerValue, pathComponents)

    /**
     * If path points to a string, fetches that string.
     * returns Null if path doesn't point to a value of the correct type
     */
    val string: String?
        get() = valueAtPath(innerValue, pathComponents) as? String

    /**
     * This falls back to an empty string both when nothing is at the path and when the value there
     * is not a String.
     */
    val stringValue: String
        get() = string ?: ""

    /**
     * If path points to a boolean, fetches that boolean.
     * returns Null if path doesn't point to a value of the correct type
     */
    val boolean: Boolean?
        get() = valueAtPath(innerValue, pathComponents) as? Boolean

    val booleanValue: Boolean
        get() = boolean ?: false


    /**
     * If path points to an integer, fetches that integer; floats and doubles are converted
     * to integers.
     * returns Null if path doesn't point to a value of the correct type
     */
    val int: Int?
        get() = when(val value = valueAtPath(innerValue, pathComponents)){
            is Int -> value
            is Float -> value.toInt()
            is Double -> value.toInt()
            // we do not support converting DittoCounters and Registers here, something has simply
            // gone wrong here if we have one.
            else -> null
        }

    /**
     * Doubles and floats are truncated by toInt, so 2.9 gives 2. Missing or non-numeric values
     * give 0.
     */
    val intValue: Int
        get() = int ?: 0

    /**
     * If path points to a list, fetches that list.
     * returns Null if path doesn't point to a value of the correct type
     */
    val list: List<Any?>?
        get() = valueAtPath(innerValue, pathComponents) as? List<Any?>

    /**
     * The cast only checks for a List; element types are erased and never verified.
     */
    val listValue: List<Any?>
        get() = list ?: emptyList()

    /**
     * If path points to a map, fetches that map.
     * returns Null if path doesn't point to a value of the correct type
     */
    val map: Map<String, Any?>?
        get() = valueAtPath(innerValue, pathComponents) as? Map<String, Any?>

    /**
     * The cast only checks for a Map; keys are not verified to be Strings.
     */
    val mapValue: Map<String, Any?> get() = map ?: emptyMap()
}
