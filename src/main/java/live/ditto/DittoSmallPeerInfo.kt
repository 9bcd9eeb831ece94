/*
 * Exposes a Ditto instance's Small Peer Info settings as properties that read and write straight
 * through to native code, with nothing cached here. Each accessor resolves the weakly held Ditto
 * instance, throws FatalError if it is gone, and calls the matching dittoffi function inside
 * dittoHandleWrapper.withUnwrapped. The map-typed metadata property is a JSON view over
 * metadataJsonString, so map reads and writes both pass through that string property's native
 * calls.
 */
package live.ditto

import dittoffi.ditto_small_peer_info_get_is_enabled
import dittoffi.ditto_small_peer_info_get_metadata
import dittoffi.ditto_small_peer_info_get_sync_scope
import dittoffi.ditto_small_peer_info_set_enabled
import dittoffi.ditto_small_peer_info_set_metadata
import dittoffi.ditto_small_peer_info_set_sync_scope

import java.lang.ref.WeakReference

import kotlinx.cinterop.toKString
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import live.ditto.internal.methodName
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.decodeValueFromJSON
import live.ditto.serialization.encodeValueToJSON

@Serializable
public class DittoSmallPeerInfo internal constructor(
    @Transient
    private val ditto: WeakReference<DittoBase> = WeakReference(null),
) {

    /**
     * If Small Peer Info is enabled.
     */
    public var isEnabled: Boolean
        @Throws(DittoError.FatalError::class)
        get() {
            // The weak reference is cleared once the Ditto instance is collected, so this check
            // runs before any native call.
            val dittoInstance = ditto.get() ?: throw DittoError.FatalError("Weak Ditto instance NULL in $methodName")
            return dittoInstance.dittoHandleWrapper.withUnwrapped { dittoHandle -> ditto_small_peer_info_get_is_enabled(dittoHandle) }
        }
        @Throws(DittoError.FatalError::class)
        set(value) {
            val dittoInstance = ditto.get() ?: throw DittoError.FatalError("Weak Ditto instance NULL in $methodName")
            dittoInstance.dittoHandleWrapper.withUnwrapped { dittoHandle -> ditto_small_peer_info_set_enabled(dittoHandle, value) }
        }

    /**
     * Controls how Small Peer Info will be synced.
     */
    public var syncScope: DittoSmallPeerInfoSyncScope
        @Throws(DittoError.FatalError::class)
        get() {
            val dittoInstance = ditto.get() ?: throw DittoError.FatalError("Weak Ditto instance NULL in $methodName")
            val nativeScope = dittoInstance.dittoHandleWrapper.withUnwrapped { dittoHandle -> ditto_small_peer_info_get_sync_scope(dittoHandle) }
            // fromValue maps the native enum back to the Kotlin one and raises an error for any
            // value other than the two known scopes.
            return DittoSmallPeerInfoSyncScope.fromValue(nativeScope)
        }
        set(value) {
            val dittoInstance = ditto.get() ?: throw DittoError.FatalError("Weak Ditto instance NULL in $methodName")
            dittoInstance.dittoHandleWrapper.withUnwrapped { dittoHandle -> ditto_small_peer_info_set_sync_scope(dittoHandle, value.nativeValue) }
        }

    /**
     * Retrieves any custom metadata.
     */
    public var metadata: Map<String, Any?>
        @Throws(DittoError.FatalError::class, DittoError.PresenceError::class)
        get() = decodeValueFromJSON(this.metadataJsonString, NullableValueMapSerializer)
        set(value) {
            this.metadataJsonString = encodeValueToJSON(value, NullableValueMapSerializer)
        }

    /**
     * This is the raw JSON form of the metadata. The setter passes the string as is to native
     * code, which validates it and reports the outcome as a status code.
     */
    public var metadataJsonString: String
        @Throws(DittoError.FatalError::class)
        get() {
            val dittoInstance = ditto.get() ?: throw DittoError.FatalError("Weak Ditto instance NULL in $methodName")
            return dittoInstance.dittoHandleWrapper.withUnwrapped { dittoHandle -> ditto_small_peer_info_get_metadata(dittoHandle).toKString() }
        }
        set(value) {
            val dittoInstance = ditto.get() ?: throw DittoError.FatalError("Weak Ditto instance NULL in $methodName")
            val statusCode = dittoInstance.dittoHandleWrapper.withUnwrapped { dittoHandle -> ditto_small_peer_info_set_metadata(dittoHandle, value) }
            // Status 0 is only logged. Codes 1, 2 and 3 become size, depth and not-a-map
            // validation errors, and -1 means the subsystem is unavailable.
            when (statusCode) {
                0 -> DittoLog.d(
                    TAG,
                    "Successfully saved custom metadata: $value",
                )

                1 -> throw DittoError.ValidationError(DittoError.ValidationErrorReason.SizeLimitExceeded)
                2 -> throw DittoError.ValidationError(DittoError.ValidationErrorReason.DepthLimitExceeded)
                3 -> throw DittoError.ValidationError(DittoError.ValidationErrorReason.NotAMap)
                -1 -> throw DittoError.ValidationError(DittoError.ValidationErrorReason.InternalSubsystemUnavailable)
            }
        }

    public companion object {
        private const val TAG = "DittoSmallPeerInfo"
    }
}
