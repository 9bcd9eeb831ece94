package live.ditto

import dittoffi.ditto_identity_config_make_offline_playground
import dittoffi.ditto_identity_config_make_online_playground
import dittoffi.ditto_identity_config_make_online_with_authentication
import dittoffi.jvm.CIdentityConfig
import kotlinx.cinterop.CPointer

/**
 * How a Ditto instance identifies itself to other peers and to the cloud.
 */
sealed class DittoIdentity {
    /** A fresh core identity config on each read; `ditto_make` consumes it. */
    internal abstract val identityConfig: CPointer<CIdentityConfig>

    /** True for the identities that need an offline license token to sync. */
    fun requiresOfflineLicenseToken(): Boolean = this is OfflinePlayground

    /** For development without a cloud connection; needs an offline license token. */
    class OfflinePlayground : DittoIdentity() {
        override val identityConfig get() = ditto_identity_config_make_offline_playground()
    }

    /**
     * For development against the cloud app [appId], without authentication.
     *
     * @property enableDittoCloudSync whether to sync with the cloud
     */
    class OnlinePlayground(
        val appId: String,
        val enableDittoCloudSync: Boolean = true,
    ) : DittoIdentity() {
        override val identityConfig get() = ditto_identity_config_make_online_playground(appId)
    }

    /**
     * For the cloud app [appId], with users signed in through [callback].
     *
     * @property enableDittoCloudSync whether to sync with the cloud
     */
    class OnlineWithAuthentication(
        val appId: String,
        val callback: DittoAuthenticationCallback,
        val enableDittoCloudSync: Boolean = true,
    ) : DittoIdentity() {
        override val identityConfig get() = ditto_identity_config_make_online_with_authentication(appId)
    }
}
