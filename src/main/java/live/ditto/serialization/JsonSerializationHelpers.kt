/*
 * Converts between JSON bytes and string-keyed maps or arrays of maps, reading the bytes as UTF-8
 * text. Any decoding failure is rethrown as DittoError.FatalError naming the payload. Encoding
 * failures become a ValidationError with NotJsonCompatible.
 */
package live.ditto.serialization

import kotlinx.serialization.builtins.ArraySerializer
import live.ditto.DittoError

internal fun mapFrom(
    byteArray: ByteArray,
    name: String,
): Map<String, Any> =
    try {
        // Values here are decoded through MapSerializer, whose map type does not admit null
        // values.
        decodeValueFromJSON(byteArray.decodeToString(), MapSerializer)
    } catch (error: Throwable) {
        throw DittoError.FatalError(
            "Internal inconsistency, Rust Core returned $name JSON that couldn't be decoded: $byteArray",
        )
    }

internal fun arrayFrom(
    byteArray: ByteArray,
    name: String,
): Array<Map<String, Any?>> =
    try {
        byteArray.decodeToString().run {
            // Values inside each map may be null.
            decodeValueFromJSON(this, ArraySerializer(Map::class, NullableValueMapSerializer))
        }
    } catch (error: Throwable) {
        throw DittoError.FatalError(
            "Internal inconsistency, Rust Core returned $name JSON that couldn't be decoded: $byteArray",
        )
    }

internal fun byteArrayFrom(
    map: Map<String, Any>,
    name: String,
): ByteArray =
    try {
        // The non-null map goes through NullableValueMapSerializer, which accepts a Map<String,
        // Any> because its value type is the wider Any?.
        encodeValueToJSON(map, NullableValueMapSerializer).encodeToByteArray()
    } catch (error: Throwable) {
        throw DittoError.ValidationError(
            DittoError.ValidationErrorReason.NotJsonCompatible("The given Map contains values that are not JSON-compatible."),
        )
    }

internal fun byteArrayFrom(
    array: Array<Map<String, Any?>>,
    name: String,
): ByteArray =
    try {
        // The array is written as a JSON array of objects, with each map encoded through
        // NullableValueMapSerializer.
        encodeValueToJSON(array, ArraySerializer(Map::class, NullableValueMapSerializer)).encodeToByteArray()
    } catch (error: Throwable) {
        throw DittoError.ValidationError(
            DittoError.ValidationErrorReason.NotJsonCompatible("The given Map contains values that are not JSON-compatible."),
        )
    }
