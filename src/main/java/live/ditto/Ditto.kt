package live.ditto

import dittoffi.Language
import dittoffi.Platform
import dittoffi.dittoffi_result_void
import dittoffi.dittoffi_ditto_transport_config
import dittoffi.dittoffi_ditto_try_set_transport_config
import dittoffi.dittoffi_transports_refresh_permissions
import dittoffi.dittoffi_transports_update_app_in_foreground
import dittoffi.ditto_init_sdk_version
import dittoffi.memScoped
import dittoffi.toByteArray

import kotlinx.cinterop.useContents

import live.ditto.internal.DittoBuildConfig
import live.ditto.internal.PlatformDependentDittoImplementation
import live.ditto.serialization.decodeValueFromCBOR
import live.ditto.serialization.encodeValueAsCBOR
import live.ditto.transports.DittoTransportConfig

class Ditto(
  dependencies: DittoDependencies,
  identity: DittoIdentity = DittoIdentity.OfflinePlayground(),
  fallible: Boolean = false,
  coreExceptionBridgingEnabled: Boolean = false,
) :
  DittoBase(
    dependencies = dependencies,
    identity = identity,
    fallible = fallible,
    coreExceptionBridgingEnabled = coreExceptionBridgingEnabled,
  ) {
  companion object {
    private const val TAG = "Ditto"

    /** Ditto SDK version string */
    const val VERSION: String = DittoBuildConfig.VERSION
  }

  /**
   * Public construction is never fallible, and core exception bridging is always off.
   */
  @JvmOverloads
  constructor(
    dependencies: DittoDependencies,
    identity: DittoIdentity = DittoIdentity.OfflinePlayground(),
  ) : this(
    dependencies,
    identity,
    fallible = false,
    coreExceptionBridgingEnabled = false,
  ) {
    DittoLog.d(TAG, "Successfully constructed Ditto instance")
  }

  /**
   * Fallible construction of Ditto via DittoExperimental.
   *
   * INTERNAL USE ONLY. DO NOT USE!
   */
  internal constructor(
    dependencies: DittoDependencies,
    identity: DittoIdentity = DittoIdentity.OfflinePlayground(),
    persistenceDirectory: String = dependencies.persistenceDirectory(),
    /**
     * Configures whether calls across the FFI that are expected to throw should be forcefully
     * transmitted to the caller rather than swallowed.
     */
    coreExceptionBridgingEnabled: Boolean = false,
  ) : this(
    dependencies = dependencies,
    identity = identity,
    fallible = true,
    coreExceptionBridgingEnabled = coreExceptionBridgingEnabled,
  ) {
    DittoLog.d(TAG, "Successfully constructed Ditto instance via DittoExperimental.constructDittoFallible")
  }

  /** Ditto Store API entry point */
  @JvmField val store = DittoStore(this)

  /** Ditto Sync API entry point */
  @JvmField val sync = DittoSync(this)

  /**
   * Declared after store and sync, so both exist before init() runs. deviceName is taken from the
   * platform implementation before init(), so it is set by the time init() executes.
   */
  private val platformImplementation: PlatformDependentDittoImplementation =
    PlatformDependentDittoImplementation(
      this,
      dependencies,
    ).also {
      deviceName = it.getDeviceName()

      it.init()
    }

  /**
   * Reads always go to the core and decode a fresh copy, so changing the returned object does
   * nothing until it is assigned back here.
   */
  var transportConfig: DittoTransportConfig
    get() =
      dittoHandleWrapper.withUnwrapped { dittoHandle ->
        // The core hands the transport config back as CBOR bytes
        val transportConfigCBOR =
          dittoffi_ditto_transport_config(dittoHandle).useContents { toByteArray() }
        decodeValueFromCBOR(transportConfigCBOR, DittoTransportConfig.serializer())
      }

    set(config) {
      // Assigning while the handle is null does nothing; the new config is dropped without an
      // error.
      dittoHandleWrapper.ifNonNull { dittoHandle ->
        memScoped {
          // A config the core rejects is thrown as the SDK error built from the native one.
          dittoffi_ditto_try_set_transport_config(
              dittoHandle,
              this.toUnsignedDynamicArrayAllocCValue(
                encodeValueAsCBOR(config, DittoTransportConfig.serializer())
              ),
              false,
            )
            .useContents<dittoffi_result_void, Unit> { error.throwIfError() }
        }
      }
    }

  /**
   * Fields the builder does not touch keep their current values. The whole config is then written
   * back in one assignment.
   */
  fun updateTransportConfig(configure: DittoTransportConfig.Builder.() -> Unit) {
    transportConfig = transportConfig.withChanges(configure)
  }

  override fun initSdkVersion() =
    ditto_init_sdk_version(Platform.Android, Language.JVMBased, VERSION)

  /** Asks the transports to refresh their permissions. */
  fun refreshPermissions() =
    dittoHandleWrapper.ifNonNull { dittoffi_transports_refresh_permissions(it) }

  /**
   * The core instance is closed before the platform implementation.
   */
  override fun close() {
    super.close()
    platformImplementation.close()
  }

  /**
   * Call this method with true when your app moves between the foreground and background states
   */
  fun updateAppBackgroundForeground(appInForeground: Boolean) {
    // Does nothing once the handle is null.
    dittoHandleWrapper.ifNonNull { dittoffi_transports_update_app_in_foreground(it, appInForeground) }
  }
}
