/*
 * Adapts the Ditto base class for JVM hosts by choosing the native platform from the host OS and
 * exposing the transport configuration as a property. Reading the property takes CBOR bytes from
 * the native handle and decodes them into DittoTransportConfig. Writing it encodes the config as
 * CBOR and passes it to the native setter, which can throw.
 */
package live.ditto.java

import dittoffi.Language
import dittoffi.Platform
import dittoffi.ditto_init_sdk_version
import dittoffi.dittoffi_ditto_transport_config
import dittoffi.dittoffi_ditto_try_set_transport_config
import dittoffi.memScoped
import dittoffi.toByteArray

import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.useContents

import live.ditto.DittoBase
import live.ditto.DittoDependencies
import live.ditto.DittoIdentity
import live.ditto.internal.DittoBuildConfig
import live.ditto.internal.HostSystem
import live.ditto.serialization.decodeValueFromCBOR
import live.ditto.serialization.encodeValueAsCBOR
import live.ditto.throwIfError
import live.ditto.transports.DittoTransportConfig

@OptIn(ExperimentalForeignApi::class)
class Ditto
/**
 * JvmOverloads emits a second constructor so Java callers can pass only dependencies and get the
 * offline playground identity.
 */
@JvmOverloads
constructor(
    dependencies: DittoDependencies,
    identity: DittoIdentity = DittoIdentity.OfflinePlayground()
) : DittoBase(dependencies, identity) {

    companion object {
        const val VERSION = DittoBuildConfig.VERSION

        private const val TAG = "Ditto"
    }

    // Only macOS and Linux hosts map to a native platform; any other host throws before the device
    // name or SDK version is set.
    override fun initSdkVersion() {
        val system = HostSystem(System.getProperties())
        val platform =
            when {
                system.isMacOS -> Platform.Mac
                system.isLinux -> Platform.Linux
                else ->
                    throw UnsupportedOperationException(
                        "Only Linux and macOS hosts are supported by the Ditto Java SDK"
                    )
            }
        deviceName = system.getHostName()
        // Language is passed as Unknown, and VERSION comes from the build config.
        ditto_init_sdk_version(platform, Language.Unknown, VERSION)
    }

    /**
     * Get the current transport configuration.
     *
     * @return the current transport configuration.
     * @see DittoTransportConfig
     */
    var transportConfig: DittoTransportConfig
        get() =
            dittoHandleWrapper.withUnwrapped { dittoHandle ->
                // get unparsed config data
                val transportConfigCBOR = dittoffi_ditto_transport_config(dittoHandle).toByteArray()
                // decode value
                decodeValueFromCBOR(transportConfigCBOR, DittoTransportConfig.serializer())
            }
        set(transportConfig) {
            // The setter acts only when dittoWrapper yields a handle through ifNonNull, while the
            // getter goes through dittoHandleWrapper.withUnwrapped.
            dittoWrapper.ifNonNull { dittoHandle ->
                memScoped {
                    dittoffi_ditto_try_set_transport_config(
                        dittoHandle,
                        encodeValueAsCBOR(transportConfig, DittoTransportConfig.serializer()).toUnsignedDynamicArrayAllocCValue(),
                        false,
                    ).useContents {
                        // useContents reads the returned struct, and its error field goes to
                        // throwIfError, so the setter returns normally only when that call does
                        // not throw.
                        error.throwIfError()
                    }
                }
            }

        }
}
