/*
 * Wraps a native connection request pointer so Kotlin code can read the requesting peer's key,
 * metadata and connection type, and answer the request with allow or deny. Every getter calls into
 * the native layer on each access and caches nothing. Repeated reads therefore repeat the native
 * call, and for metadata they also repeat the byte copy and the JSON parse. The map and string
 * views of each metadata kind are both built from one internal byte getter. The pointer is passed
 * to the native free function when this object is finalized.
 */
package live.ditto

import dittoffi.dittoffi_connection_request_authorize
import dittoffi.dittoffi_connection_request_connection_type
import dittoffi.dittoffi_connection_request_free
import dittoffi.dittoffi_connection_request_identity_service_metadata_json
import dittoffi.dittoffi_connection_request_peer_key_string
import dittoffi.dittoffi_connection_request_peer_metadata_json
import dittoffi.jvm.dittoffi_connection_request
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.UnsafeNumber
import kotlinx.cinterop.convert
import kotlinx.cinterop.readBytes
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import kotlinx.serialization.ExperimentalSerializationApi
import live.ditto.serialization.mapFrom

/**
 * The pointer is used by every getter and by authorize, and it is freed in finalize.
 */
class DittoConnectionRequest(
  private val ffiConnectionRequest: CPointer<dittoffi_connection_request>
) {
  @OptIn(UnsafeNumber::class)
  @ExperimentalStdlibApi
  protected fun finalize() {
    // This is the only place in this class that frees the native request, and it runs only when
    // the wrapper is finalized.
    dittoffi_connection_request_free(toFfi())
  }

  private fun toFfi(): CPointer<dittoffi_connection_request> {
    return ffiConnectionRequest
  }

  val peerKeyString: String
    @OptIn(UnsafeNumber::class)
    get() {
      val value = dittoffi_connection_request_peer_key_string(toFfi())
      return value.toKString()
    }

  val peerMetadata: Map<String, Any>
    @OptIn(ExperimentalSerializationApi::class, ExperimentalUnsignedTypes::class) get() {
      // Parses the raw JSON bytes into a map, and the name argument labels this payload for
      // mapFrom.
      return mapFrom(byteArray = peerMetadataJsonBytes, name = "peer metadata")
    }

  val peerMetadataJsonString: String
    get() = peerMetadataJsonBytes.decodeToString()

  @OptIn(UnsafeNumber::class)
  internal val peerMetadataJsonBytes: ByteArray
    get() = dittoffi_connection_request_peer_metadata_json(toFfi()).useContents {
      // Copies exactly size bytes out of the returned struct while it is still in scope,
      // converting the native size to Int first.
      return@useContents array.readBytes(size.convert<Int>())
    }

  val identityServiceMetadata: Map<String, Any>
    @OptIn(ExperimentalSerializationApi::class, ExperimentalUnsignedTypes::class) get() {
      return mapFrom(byteArray = identityServiceMetadataJsonBytes, name =
          "identity service metadata")
    }

  val identityServiceMetadataJsonString: String
    get() = identityServiceMetadataJsonBytes.decodeToString()

  @OptIn(UnsafeNumber::class)
  internal val identityServiceMetadataJsonBytes: ByteArray
    get() = dittoffi_connection_request_identity_service_metadata_json(toFfi()).useContents {
      return@useContents array.readBytes(size.convert<Int>())
    }

  val connectionType: DittoConnectionType
    @OptIn(UnsafeNumber::class)
    get() {
      val connectionType = dittoffi_connection_request_connection_type(toFfi())
      return connectionType.fromFfi()
    }

  @OptIn(UnsafeNumber::class)
  override fun toString(): String {
    // Each append below makes a fresh native read, and the two metadata parts are also parsed from
    // JSON each time.
    return buildString { append("<DittoConnectionRequest | peer key: " + peerKeyString + ", ")
        append("peer metadata: " + peerMetadata + ", ")
        append("identity service metadata: " + identityServiceMetadata + ">") }
  }

  @OptIn(UnsafeNumber::class)
  @ExperimentalUnsignedTypes
  internal fun authorize(authorization: DittoConnectionRequestAuthorization) {
    // Both branches convert the authorization with toFfi and pass it to the same native authorize
    // call.
    when(authorization) {
      DittoConnectionRequestAuthorization.Allow -> dittoffi_connection_request_authorize(toFfi(),
          authorization.toFfi())
      DittoConnectionRequestAuthorization.Deny -> dittoffi_connection_request_authorize(toFfi(),
          authorization.toFfi())
    }
  }
}
