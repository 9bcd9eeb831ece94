/*
 * Wraps one native core handle and exposes sync, licensing, diagnostics, presence and
 * authentication on top of it. Construction creates the handle, reads the site and app IDs from
 * the raw handle, then places it in a DittoHandleWrapper that DiskUsage, presence and the peer
 * managers share; Status and the authenticators get a weak reference to this object instead. Later
 * calls go through the wrapper and do nothing, or return defaults, once the handle is gone.
 * Subclasses supply initSdkVersion, which runs first in init. close stops sync, shuts the core
 * down and then closes the wrapper.
 */
package live.ditto

import dittoffi.*
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CPointerVarOf
import kotlinx.cinterop.alloc
import kotlinx.cinterop.ptr
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import kotlinx.cinterop.value
import live.ditto.internal.DittoBuildConfig
import live.ditto.internal.ffi.DittoHandleWrapper
import java.io.Closeable
import java.lang.ref.WeakReference
import java.math.BigInteger

/**
 * The fallible flag picks which native constructor init uses, and coreExceptionBridgingEnabled
 * decides whether a panic handler is attached to the wrapper as the last step of init.
 */
abstract class DittoBase(
    protected val dependencies: DittoDependencies,
    protected val identity: DittoIdentity = DittoIdentity.OfflinePlayground(),
    fallible: Boolean = false,
    coreExceptionBridgingEnabled: Boolean = false
) : Closeable {
    /** This function is called in init, before the SDK version is read.
     */
    protected abstract fun initSdkVersion() : Unit

    companion object {
        const val VERSION = DittoBuildConfig.VERSION
        private const val TAG = "DittoBase"

        /**
         * Nothing is stored here: reads and writes go straight to DittoLog, so the value is shared
         * with everything else that logs through DittoLog.
         */
        @JvmStatic
        internal var logDecorator: DittoLogDecorator
            get() = DittoLog.logDecorator
            set(newValue) {
                DittoLog.logDecorator = newValue
            }
    }

    /**
     * Set once in init from the native auth client, before the handle is wrapped.
     */
    var appId : String? = null
        private set
    /**
     * startSync sends this name to the native side and then replaces it with the string that call
     * returns.
     */
    @JvmField
    var deviceName: String = "Unknown"

    /**
     * Stays null unless panic bridging was requested in the constructor.
     */
    private var internalPanicHandler: InternalPanicHandler? = null

    /**
     * Assigned in init only after siteId and appId have been read from the raw handle.
     */
    internal var dittoHandleWrapper: DittoHandleWrapper
    internal val dittoWrapper: DittoHandleWrapper
        get() = dittoHandleWrapper
    /**
     * Created in init and shared by startSync (submit), stopSync (shutdown) and
     * transportDiagnostics.
     */
    private val status: Status

    @Deprecated(
        message = "Use presence instead",
        replaceWith = ReplaceWith("presence")
    )
    /**
     * Created on the first observePeers call and reused by every later call.
     */
    private var presenceV1: PresenceManagerV1? = null

    @Deprecated(
        message = "Use presence instead",
        replaceWith = ReplaceWith("presence")
    )
    private var presenceV2: PresenceManagerV2? = null

    /**
     * Built on first access and bound to the same handle wrapper as the rest of this object.
     */
    val presence by lazy { Presence(dittoWrapper) }

    @Deprecated(message = "Will be removed in a future version")
    @JvmField
    val siteId: BigInteger

    val persistenceDirectory: String
        get() = dependencies.persistenceDirectory()

    @JvmField
    var callback: DittoTransportConditionChangedCallback? = null

    @JvmField
    var auth: DittoAuthenticator? = null

    @JvmField
    val diskUsage: DiskUsage

    /**
     * Holds only a weak reference, so it does not by itself keep this object reachable.
     */
    @JvmField
    val smallPeerInfo = DittoSmallPeerInfo(WeakReference(this))

    val sdkVersion: String

    init {
        // This runs inside the base constructor, so subclass properties are not yet initialized
        // when the override executes.
        initSdkVersion()

        val sdkVersionPointer = ditto_get_sdk_version()
        this.sdkVersion = sdkVersionPointer.toKString()

        ditto_logger_init()

        val dittoDir = dependencies.persistenceDirectory()
        // The directory has to exist before the native handle is created at that path.
        dependencies.ensureDirectoryExists(dittoDir)

        DittoLog.d(TAG, "Ditto directory $dittoDir")

        // The non-fallible path gets a handle directly, while the fallible path returns a struct
        // whose error is thrown before its success handle is used.
        val dittoHandle = if (!fallible) {
            ditto_make(dittoDir, this.identity.identityConfig, HistoryTracking.Disabled)
        } else {
            val trying = dittoffi_ditto_try_new_blocking(
                dittoDir,
                this.identity.identityConfig,
                HistoryTracking.Disabled,
                null,
                TransportConfigMode.PlatformIndependent
            )
            trying.useContents {
                this.error.throwIfError()
                success ?: TODONullptr()
            }
        }

        // Status and both authenticator variants share this weak reference rather than a strong
        // one to this object.
        val weakThis = WeakReference(this)

        siteId = ditto_auth_client_get_site_id(dittoHandle).toBigInteger()
        DittoLog.d(TAG, "Ditto site ID $siteId")
        appId = ditto_auth_client_get_app_id(dittoHandle).toKString()
        DittoLog.d(TAG, "Ditto app ID $appId")

        dittoHandleWrapper = DittoHandleWrapper(dittoHandle)
        diskUsage = DiskUsage(dittoHandleWrapper)
        status = Status(weakThis)

        // Stays false for identities other than the two online kinds, so those identities end up
        // with cloud sync disabled below.
        var enableDittoCloudSync = false

        if (this.identity is DittoIdentity.OnlineWithAuthentication) {
            enableDittoCloudSync = this.identity.enableDittoCloudSync
            val authenticator = DittoAuthenticator(weakThis, this.identity.callback)
            val loginProvider = LoginProvider(authenticator)

            // Only the authenticated online identity installs a login provider; its status handler
            // is then submitted on the raw handle.
            ditto_auth_set_login_provider(dittoHandle, loginProvider.cLoginProvider)
            auth = authenticator

            val authenticationStatusHandler = AuthenticationStatusHandler(authenticator)
            authenticationStatusHandler.submit(dittoHandle)
        }

        if (this.identity is DittoIdentity.OnlinePlayground) {
            enableDittoCloudSync = this.identity.enableDittoCloudSync
            // Set up a no-op authenticator; no login provider is installed here
            val authenticator = DittoAuthenticator(weakThis, NoOpAuthenticationCallback())
            auth = authenticator

            // The status handler is still installed for the no-op authenticator
            val authenticationStatusHandler = AuthenticationStatusHandler(authenticator)
            authenticationStatusHandler.submit(dittoHandle)
        }

        // Enable or disable cloud sync as requested by the identity
        dittoffi_ditto_set_cloud_sync_enabled(dittoHandle, enableDittoCloudSync)

        // The handler is given the wrapper, so it is created only after the wrapper exists.
        if(coreExceptionBridgingEnabled){
            this.internalPanicHandler = InternalPanicHandler(this.dittoHandleWrapper)
        }
    }

    /**
     * Reports false once the wrapper no longer holds a handle.
     */
    val activated: Boolean
        get() = this.dittoHandleWrapper.with { dittoHandle ->
            dittoHandle?.let { dittoffi_ditto_is_activated(dittoHandle) } ?: false
        }

    @Throws(DittoError::class)
    open fun startSync() {
        // The whole body is skipped, and nothing is thrown, if the handle is already gone.
        dittoHandleWrapper.ifNonNull { dittoHandle ->
            val deviceNamePointer = ditto_set_device_name(dittoHandle, deviceName)
            deviceName = deviceNamePointer.toKString()

            // The status handler is submitted before sync starts, and stopSync shuts it down
            // again.
            status.submit(dittoHandle)

            dittoffi_ditto_try_start_sync(dittoHandle).useContents {
                val errorPointer = this.error
                // For the not-activated code the native error is freed here because a new
                // activation error replaces it; every other code is handed to fromFfi instead.
                if(errorPointer != null) {
                    val ffiErrorCode = dittoffi_error_code(errorPointer)
                    if (ffiErrorCode == dittoffi_error_code.ActivationNotActivated) {
                        dittoffi_error_free(errorPointer)
                        val errMsg = "Sync could not be started because Ditto has not yet been activated. " +
                            "This can be achieved with a successful call to `setOfflineOnlyLicenseToken`. " +
                            "If you need to obtain a license token then please visit https://portal.ditto.live."
                        DittoLog.e(TAG, errMsg)
                        throw DittoError.ActivationError(
                            DittoError.ActivationErrorReason.NotActivatedError(
                                errMsg
                            )
                        )
                    }
                    // Any other failure is thrown as the SDK error built from the native one.
                    throw DittoError.fromFfi(errorPointer)
                }
            }
        }
    }

    /**
     * Native sync is stopped first, then the status handler is shut down on the same handle.
     */
    open fun stopSync() {
        dittoHandleWrapper.ifNonNull { dittoHandle ->
            dittoffi_ditto_stop_sync(dittoHandle)
            status.shutdown(dittoHandle)
        }
    }

    /**
     * Returns false when no handle is left.
     */
    val isSyncActive: Boolean
        get() = dittoHandleWrapper.with { dittoHandle ->
            dittoHandle?.let { dittoffi_ditto_is_sync_active(dittoHandle) } ?: false
        }

    @Throws(DittoError::class)
    fun setOfflineOnlyLicenseToken(licenseToken: String) {
        // The out-pointer is scoped to this block, but the message string it receives is native
        // memory and is freed explicitly below.
        memScoped {
            // This identity check runs before any native call, so a wrong identity never reaches
            // license verification.
            if (!identity.requiresOfflineLicenseToken()) {
                // Offline license tokens should only be used with Manual, SharedKey and OfflinePlayground identities
                throw RuntimeException("Offline license tokens should only be used for Manual, SharedKey or OfflinePlayground identities")
            }
            val outErrorMessage = alloc<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>()
            val res = dittoHandleWrapper.withUnwrapped { dittoHandle ->
                ditto_verify_license(
                    dittoHandle,
                    licenseToken,
                    outErrorMessage.ptr
                )
            }
            // For example, an expired token yields an ActivationError with LicenseTokenExpired
            // carrying the native message, which is logged and then thrown; any unmapped result
            // throws a RuntimeException before the log line.
            if (res != LicenseVerificationResult.LicenseOk) {
                val errorMessageValue = checkNotNull(outErrorMessage.value) {
                    "License verification failed without providing error message."
                }
                val errMsg = errorMessageValue.toKString()
                ditto_c_string_free(errorMessageValue)
                val e: DittoError.ActivationError = when (res) {
                    LicenseVerificationResult.LicenseExpired -> DittoError.ActivationError(DittoError.ActivationErrorReason.LicenseTokenExpired(errMsg))
                    LicenseVerificationResult.VerificationFailed -> DittoError.ActivationError(DittoError.ActivationErrorReason.LicenseTokenVerificationFailed(errMsg))
                    LicenseVerificationResult.UnsupportedFutureVersion -> DittoError.ActivationError(DittoError.ActivationErrorReason.LicenseTokenUnsupportedFutureVersion(errMsg))
                    else -> throw RuntimeException("Unexpected license token error.")
                }
                DittoLog.e(TAG, errMsg)
                throw e
            }
            DittoLog.i(TAG, "Successfully activated Ditto")
        }
    }

    /**
     * With no handle left this returns diagnostics built from an empty array instead of querying
     * Status.
     */
    val transportDiagnostics: DittoTransportDiagnostics
        get() =
            dittoHandleWrapper.with {
                if (it != null) {
                    status.getTransportDiagnostics(it)
                } else {
                    DittoTransportDiagnostics(emptyArray())
                }
            }

    @Deprecated(
        message = "Use presence.observe() which offers a more complete picture of the network",
        replaceWith = ReplaceWith("presence.observe()")
    )
    /**
     * Each call registers a new handler on the single shared V1 manager.
     */
    fun observePeers(handler: (peers: List<DittoRemotePeer>) -> Unit): DittoPeersObserver {
        if (presenceV1 == null) {
            presenceV1 = PresenceManagerV1(dittoHandleWrapper)
        }
        return presenceV1!!.observePeers(handler)
    }

    @Deprecated(
        message = "Use presence.observe() which offers a more complete picture of the network",
        replaceWith = ReplaceWith("presence.observe()")
    )
    /**
     * Same lazy create-then-reuse pattern as the V1 path, but the handler receives a String rather
     * than a peer list.
     */
    fun observePeersV2(handler: (String) -> Unit): DittoPeersObserver {
        if (presenceV2 == null) {
            presenceV2 = PresenceManagerV2(dittoHandleWrapper)
        }
        return presenceV2!!.observePeersV2(handler)
    }

    @Deprecated(
        message = "Use presence.observe() which offers a more complete picture of the network",
        replaceWith = ReplaceWith("presence.observe()")
    )
    /**
     * Adapts the callback interface to the lambda overload, so both share one manager.
     */
    fun observePeers(callback: DittoPeersObserverV1Callback): DittoPeersObserver {
        return observePeers { peers -> callback.update(peers) }
    }

    @Deprecated(
        message = "Use presence.observe() which offers a more complete picture of the network",
        replaceWith = ReplaceWith("presence.observe()")
    )
    fun observePeersV2(callback: DittoPeersObserverV2Callback): DittoPeersObserver {
        return observePeersV2 { peers -> callback.update(peers) }
    }

    /**
     * Does nothing once the handle is gone.
     */
    fun runGarbageCollection() {
        dittoHandleWrapper.ifNonNull { dittoHandle ->
            ditto_run_garbage_collection(dittoHandle)
        }
    }

    @Throws(DittoError::class)
    fun disableSyncWithV3() {
        dittoHandleWrapper.ifNonNull { dittoHandle ->
            wrapLMDB {
                // The native call is run through wrapLMDB, and the method is declared to throw
                // DittoError.
                ditto_disable_sync_with_v3(dittoHandle)
            }
        }
    }

    /**
     * The order matters: sync and status stop first, the core shuts down while the handle is still
     * reachable, and only then is the wrapper closed.
     */
    override fun close() {
        this.stopSync()
        this.dittoHandleWrapper.ifNonNull { dittoHandle ->
            ditto_shutdown(dittoHandle)
        }
        this.dittoHandleWrapper.close()
    }

    /**
     * Finalization goes through the same close path, so it runs stopSync and shutdown as well.
     */
    protected fun finalize() {
        this.close()
    }
}
