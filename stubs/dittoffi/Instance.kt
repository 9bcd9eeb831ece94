// Stand-in for the native core's instance lifecycle, identity configs, licence, activation, sync and device name.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CIdentityConfig
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue

fun ditto_init_sdk_version(platform: Platform, language: Language, semver: String): Unit = throw NotImplementedError("issue [C]")

fun ditto_get_sdk_version(): CPointer<ByteVar> = throw NotImplementedError("issue [C]")

fun ditto_identity_config_make_offline_playground(): CPointer<CIdentityConfig> = throw NotImplementedError("issue [C]")

fun ditto_identity_config_make_online_playground(app_id: String): CPointer<CIdentityConfig> =
    throw NotImplementedError("issue [C]")

fun ditto_identity_config_make_online_with_authentication(app_id: String): CPointer<CIdentityConfig> =
    throw NotImplementedError("issue [C]")

fun ditto_make(
    path: String,
    identityConfig: CPointer<CIdentityConfig>,
    historyTracking: HistoryTracking,
): CPointer<CDitto> = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_try_new_blocking(
    path: String,
    identityConfig: CPointer<CIdentityConfig>,
    historyTracking: HistoryTracking,
    p4: CPointer<out CPointed>?,
    mode: TransportConfigMode,
): CValue<dittoffi_result_CDitto_ptr> = throw NotImplementedError("issue [C]")

fun ditto_shutdown(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [C]")

fun ditto_free(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [C]")

fun ditto_auth_client_get_site_id(ditto: CPointer<CDitto>): ULong = throw NotImplementedError("issue [C]")

fun ditto_auth_client_get_app_id(ditto: CPointer<CDitto>): CPointer<ByteVar> = throw NotImplementedError("issue [C]")

fun ditto_verify_license(
    ditto: CPointer<CDitto>,
    license: String,
    outErrorMessage: CPointer<CPointerVarOf<CPointer<ByteVar>>>,
): LicenseVerificationResult = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_is_activated(ditto: CPointer<CDitto>): Boolean = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_set_cloud_sync_enabled(ditto: CPointer<CDitto>, enabled: Boolean): Unit =
    throw NotImplementedError("issue [C]")

fun ditto_set_device_name(ditto: CPointer<CDitto>, device_name: String): CPointer<ByteVar> =
    throw NotImplementedError("issue [C]")

fun dittoffi_ditto_try_start_sync(ditto: CPointer<CDitto>): CValue<dittoffi_result_void> = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_stop_sync(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_is_sync_active(ditto: CPointer<CDitto>): Boolean = throw NotImplementedError("issue [C]")

fun ditto_disable_sync_with_v3(ditto: CPointer<CDitto>): Int = throw NotImplementedError("issue [C]")

fun ditto_run_garbage_collection(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [C]")
