// Stand-in for the native core's value handling: CBOR and JSON as plain Kotlin values, C strings and byte slices.
@file:OptIn(ExperimentalUnsignedTypes::class)

package dittoffi

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.cbor.CBORFactory
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.allocArrayOf
import kotlinx.cinterop.cstr
import kotlinx.cinterop.nativeHeap

private val cborMapper = ObjectMapper(CBORFactory()).enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
private val jsonMapper = ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)

/** The CBOR as plain values: maps, lists, strings, numbers, booleans, byte arrays and null. */
internal fun decodeCbor(bytes: ByteArray): Any? = cborMapper.readValue(bytes, Any::class.java)

/** Canonical CBOR of a plain value: map keys sorted, shortest integer forms, so equal values give equal bytes. */
internal fun encodeCbor(value: Any?): ByteArray = cborMapper.writeValueAsBytes(value)

/** The JSON text as plain values. */
internal fun decodeJson(text: String): Any? = jsonMapper.readValue(text, Any::class.java)

/** JSON text of a plain value, map keys sorted. */
internal fun encodeJson(value: Any?): String = jsonMapper.writeValueAsString(value)

/** A new C string the caller may keep; freeing it is optional. */
internal fun cString(text: String): CPointer<ByteVar> = text.cstr.getPointer(nativeHeap)

/** A new byte slice holding a copy of [bytes]. */
internal fun byteSlice(bytes: ByteArray): DynamicArray<UByteVar> =
    DynamicArray(nativeHeap.allocArrayOf(bytes.asUByteArray()), bytes.size)

/** The key under which a CRDT value (counter, register, attachment) keeps its [DittoCrdtType] tag. */
internal const val CRDT_TYPE_KEY = "_ditto_internal_type_jkb12973t4b"

/** The CRDT type of [value], or null when it is a plain value. */
internal fun crdtTypeOf(value: Any?): DittoCrdtType? =
    (value as? Map<*, *>)?.get(CRDT_TYPE_KEY)?.let { tag -> DittoCrdtType.entries.find { it.value.toInt() == (tag as? Number)?.toInt() } }

/** The value a query sees: a counter's or register's value, anything else as it is. */
internal fun queryValue(value: Any?): Any? = when (crdtTypeOf(value)) {
    DittoCrdtType.Counter, DittoCrdtType.Register -> (value as Map<*, *>)["_value"]
    else -> value
}

/** A path into a value: map keys (String) and list indexes (Int). */
internal typealias Path = List<Any>

/** Parses `a.b[0]['my-key']` (a leading `.` is allowed); null when the text is not a path. */
internal fun parsePath(text: String): Path? {
    val path = ArrayList<Any>()
    var i = 0
    while (i < text.length) {
        when {
            text[i] == '.' || (i == 0 && text[i] != '[') -> {
                if (text[i] == '.') i++
                val start = i
                while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                if (i == start) return null
                path += text.substring(start, i)
            }
            text.startsWith("['", i) || text.startsWith("[\"", i) -> {
                val end = text.indexOf("${text[i + 1]}]", i + 2).takeIf { it >= 0 } ?: return null
                path += text.substring(i + 2, end)
                i = end + 2
            }
            text[i] == '[' -> {
                val end = text.indexOf(']', i).takeIf { it >= 0 } ?: return null
                path += text.substring(i + 1, end).trim().toIntOrNull() ?: return null
                i = end + 1
            }
            else -> return null
        }
    }
    return path.takeIf { it.isNotEmpty() }
}

/** The value at [path] inside [value], or null when it is missing. */
internal fun valueAt(value: Any?, path: Path): Any? = path.fold(value) { current, key ->
    when (key) {
        is String -> (current as? Map<*, *>)?.get(key)
        else -> (current as? List<*>)?.getOrNull(key as Int)
    }
}
