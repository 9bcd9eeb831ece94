/*
 * Creates a native login provider whose expiration callback reaches the authenticator only through
 * a weak reference, so the provider does not keep the authenticator alive. Once the authenticator
 * is collected, the callback does nothing. The callback widens its UInt seconds to Long before
 * passing them on.
 */
package live.ditto

import dittoffi.ditto_auth_client_make_login_provider
import dittoffi.jvm.CLoginProvider
import java.lang.ref.WeakReference
import kotlinx.cinterop.CPointer
import live.ditto.internal.ffi.RustBridge

public class LoginProvider(
    authenticator: DittoAuthenticator,
) {
    private val weakAuthenticator = WeakReference(authenticator)
    public val cLoginProvider: CPointer<CLoginProvider>

    init {
        val expirationHandler = RustBridge(bridgeUIntToUnitCall_cptr) { secondsRemaining: UInt ->
            weakAuthenticator.get()?.authenticationExpiring(secondsRemaining.toLong())
        }

        cLoginProvider = expirationHandler.performRustCallWithArc { ctx ->
            ditto_auth_client_make_login_provider(
                expirationHandlerContext = ctx.context,
                retainFn = ctx.retainFunction,
                releaseFn = ctx.releaseFunction,
                callbackFn = ctx.kotlinFunction,
            )
        }
    }
}
