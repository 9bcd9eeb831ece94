/*
 * Holds one shared CBOR and one shared JSON configuration and routes all encoding and decoding
 * through them, turning library failures into Ditto errors. CBOR failures become store errors and
 * JSON failures become presence errors, so each format surfaces one error family. Both
 * configurations register AnySerializer contextually for Any, so properties typed Any go through
 * the same path.
 */
package live.ditto.serialization

import java.io.IOException

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

import live.ditto.DittoError
import live.ditto.serialization.cbor.Cbor

/**
 * Defaults are always written, and keys without a matching property are skipped on decode instead
 * of failing.
 */
@OptIn(ExperimentalSerializationApi::class)
internal val cborConfig =
    Cbor {
        encodeDefaults = true
        ignoreUnknownKeys = true
        // Each array and map is prefixed with its item count rather than closed by an end marker.
        useDefiniteLengthEncoding = true
        // Byte arrays are written as CBOR byte strings rather than as arrays of numbers.
        alwaysUseByteString = true
        serializersModule = SerializersModule {
            contextual(Any::class, AnySerializer)
        }
    }

@OptIn(ExperimentalSerializationApi::class)
internal val jsonConfig =
    Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        serializersModule = SerializersModule {
            contextual(Any::class, AnySerializer)
        }
    }

/** The shared [Json] configuration, for callers that need it as a function. */
@JvmName("jsonConfigFunction")
internal fun getJsonConfig(): Json = jsonConfig

/**
 * CBOR
 */

// Decodes straight from the given decoder; the receiver itself is not used.
fun <T> Cbor.decodeFromByteArray(deserializer: DeserializationStrategy<T>, decoder: Decoder): T {
    return decoder.decodeSerializableValue(deserializer)
}

@Throws(DittoError.StoreError::class)
internal fun <T> decodeValueFromCBOR(
    bytes: ByteArray,
    deserializer: DeserializationStrategy<T>
): T {
    // Only IOException is wrapped here; any other exception from decoding reaches the caller
    // unchanged.
    return try {
        cborConfig.decodeFromByteArray(deserializer, bytes)
    } catch (e: IOException) {
        throw DittoError.StoreError(
            DittoError.StoreErrorReason.FailedToDecodeDocument(e)
        )
    }
}

internal fun <T> encodeValueAsCBOR(value: T, serializer: SerializationStrategy<T>): ByteArray {
    return try {
        cborConfig.encodeToByteArray(serializer, value)
    } catch (e: IOException) {
        throw DittoError.StoreError(
            DittoError.StoreErrorReason.FailedToEncodeValue(
                value = value,
                message = e.message!!
            )
        )
    }
}

@Throws(DittoError.PresenceError::class)
internal fun <T : Any> decodeValueFromJSON(
    json: String,
    deserializer: DeserializationStrategy<T>
): T {
    // Only SerializationException becomes a presence error; anything else thrown propagates as is.
    return try {
        jsonConfig.decodeFromString(deserializer, json)
    } catch (e: SerializationException) {
        throw DittoError.PresenceError(
            DittoError.PresenceErrorReason.FailedToDecodeJson(e)
        )
    }
}

@Throws(DittoError.PresenceError::class)
internal fun <T : Any> encodeValueToJSON(value: T, serializer: SerializationStrategy<T>): String {
    return try {
        jsonConfig.encodeToString(serializer, value)
    } catch (t: Throwable) {
        throw DittoError.PresenceError(
            DittoError.PresenceErrorReason.FailedToEncodeJson(t)
        )
    }
}
