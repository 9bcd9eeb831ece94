// Stand-in for the native core's instance lifecycle, identity configs, licence, activation, sync and device name.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CIdentityConfig
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.cValue
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

/**
 * One open instance: its directory and identity, one event thread for its callbacks, and the state
 * each area of the core keeps in it ([part]).
 */
internal class Instance(val dir: File, val config: CIdentityConfig) {
    /** Delivers callbacks one after another, never while a core lock is held. */
    val events: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "ditto-events").apply { isDaemon = true } }
    private val parts = HashMap<Class<*>, Any>()
    private val shutdownHooks = ArrayList<() -> Unit>()

    @Volatile
    var isShutDown = false
        private set

    /** The site id, made once and kept in the directory. */
    val siteId: ULong = File(dir, "site_id").let { file ->
        file.takeIf { it.exists() }?.readText()?.toULongOrNull()
            ?: Random.nextLong(1, Long.MAX_VALUE).toULong().also { file.writeText(it.toString()) }
    }

    var cloudSyncEnabled = false
    var syncActive = false
    var syncWithV3Disabled = false

    /** The device name peers see, set at each startSync. */
    @Volatile
    var deviceName = ""

    /** Runs after the local peer changes (its device name), so presence can report it. */
    @Volatile
    var onLocalPeerChange: () -> Unit = {}

    /** The state an area keeps in this instance, made by [create] on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(type: Class<T>, create: () -> T): T = synchronized(parts) { parts.getOrPut(type, create) as T }

    inline fun <reified T : Any> part(noinline create: () -> T): T = part(T::class.java, create)

    /** Runs [hook] at shutdown: it drops the callbacks an area holds. */
    fun onShutdown(hook: () -> Unit) = synchronized(shutdownHooks) { shutdownHooks += hook }

    fun shutdown() {
        val hooks = synchronized(shutdownHooks) {
            if (isShutDown) return
            isShutDown = true
            shutdownHooks.toList()
        }
        hooks.forEach { it() }
    }

    fun free() {
        shutdown()
        events.shutdown()
        synchronized(openDirectories) { openDirectories -= dir.canonicalPath }
    }

    companion object {
        /** The directories held by instances that are not freed. */
        val openDirectories = HashSet<String>()
    }
}

internal val CPointer<CDitto>.instance: Instance
    get() = pointed.instance

internal var sdkVersion = ""
    private set

fun ditto_init_sdk_version(platform: Platform, language: Language, semver: String) {
    sdkVersion = semver
}

fun ditto_get_sdk_version(): CPointer<ByteVar> = cString(sdkVersion)

fun ditto_identity_config_make_offline_playground(): CPointer<CIdentityConfig> = CIdentityConfig(null, false).ptr

fun ditto_identity_config_make_online_playground(app_id: String): CPointer<CIdentityConfig> =
    CIdentityConfig(app_id, true).ptr

fun ditto_identity_config_make_online_with_authentication(app_id: String): CPointer<CIdentityConfig> =
    CIdentityConfig(app_id, true).ptr

/** Opens the instance, or null when another open instance holds the directory. */
private fun open(path: String, identityConfig: CPointer<CIdentityConfig>): CPointer<CDitto>? {
    val dir = File(path)
    synchronized(Instance.openDirectories) {
        if (!Instance.openDirectories.add(dir.canonicalPath)) return null
    }
    return CDitto(Instance(dir, identityConfig.pointed)).ptr
}

private fun lockedMessage(path: String) =
    "The working directory $path is in use by another Ditto instance; close it first, as concurrent use of the database files is not allowed."

fun ditto_make(
    path: String,
    identityConfig: CPointer<CIdentityConfig>,
    historyTracking: HistoryTracking,
): CPointer<CDitto> = open(path, identityConfig) ?: throw IllegalStateException(lockedMessage(path))

fun dittoffi_ditto_try_new_blocking(
    path: String,
    identityConfig: CPointer<CIdentityConfig>,
    historyTracking: HistoryTracking,
    p4: CPointer<out CPointed>?,
    mode: TransportConfigMode,
): CValue<dittoffi_result_CDitto_ptr> {
    val ditto = open(path, identityConfig)
    return cValue {
        success = ditto
        if (ditto == null) error = ffiError(dittoffi_error_code.LockedDittoWorkingDirectory, lockedMessage(path))
    }
}

fun ditto_shutdown(ditto: CPointer<CDitto>) = ditto.instance.shutdown()

fun ditto_free(ditto: CPointer<CDitto>) = ditto.instance.free()

fun ditto_auth_client_get_site_id(ditto: CPointer<CDitto>): ULong = ditto.instance.siteId

fun ditto_auth_client_get_app_id(ditto: CPointer<CDitto>): CPointer<ByteVar> = cString(ditto.instance.config.appId ?: "")

fun ditto_verify_license(
    ditto: CPointer<CDitto>,
    license: String,
    outErrorMessage: CPointer<CPointerVarOf<CPointer<ByteVar>>>,
): LicenseVerificationResult {
    outErrorMessage.pointed.value = cString("Licence verification is not available in this core stand-in; no licence can be verified.")
    return LicenseVerificationResult.VerificationFailed
}

/** No instance is ever activated. */
fun dittoffi_ditto_is_activated(ditto: CPointer<CDitto>): Boolean = false

fun dittoffi_ditto_set_cloud_sync_enabled(ditto: CPointer<CDitto>, enabled: Boolean) {
    ditto.instance.cloudSyncEnabled = enabled
}

fun ditto_set_device_name(ditto: CPointer<CDitto>, device_name: String): CPointer<ByteVar> {
    val instance = ditto.instance
    instance.deviceName = device_name
    instance.onLocalPeerChange()
    return cString(device_name)
}

/** Always refuses: the instance is not activated. */
fun dittoffi_ditto_try_start_sync(ditto: CPointer<CDitto>): CValue<dittoffi_result_void> = cValue {
    error = ffiError(dittoffi_error_code.ActivationNotActivated, "Sync cannot start: this instance is not activated.")
}

fun dittoffi_ditto_stop_sync(ditto: CPointer<CDitto>) {
    ditto.instance.syncActive = false
}

fun dittoffi_ditto_is_sync_active(ditto: CPointer<CDitto>): Boolean = ditto.instance.syncActive

fun ditto_disable_sync_with_v3(ditto: CPointer<CDitto>): Int {
    ditto.instance.syncWithV3Disabled = true
    return 0
}

/** The stand-in leaves no garbage behind: there is nothing to collect. */
fun ditto_run_garbage_collection(ditto: CPointer<CDitto>) {}
