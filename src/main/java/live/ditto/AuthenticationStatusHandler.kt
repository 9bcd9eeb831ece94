/*
 * Forwards authentication status changes from the native Ditto core to a DittoAuthenticator.
 * submit wraps authenticationStatusUpdated in a RustBridge and registers it with the core as the
 * status handler. On each callback the handler reads the authenticated flag and the optional user
 * id from the native status and then frees it. It passes the resulting DittoAuthenticationStatus
 * on only if the authenticator has not been collected.
 */
package live.ditto

import dittoffi.BoxDynFnMut1_void_dittoffi_authentication_status_ptr
import dittoffi.dittoffi_authentication_status_free
import dittoffi.dittoffi_authentication_status_is_authenticated
import dittoffi.dittoffi_authentication_status_user_id
import dittoffi.dittoffi_ditto_set_authentication_status_handler
import dittoffi.jvm.CDitto
import dittoffi.jvm.dittoffi_authentication_status

import java.lang.ref.WeakReference

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction
import kotlinx.cinterop.toKString

import live.ditto.internal.ffi.RustBridge

internal class AuthenticationStatusHandler(authenticator: DittoAuthenticator) {
    /**
     * Held weakly so this handler does not keep the authenticator reachable; once it is collected,
     * status updates are silently dropped.
     */
    private val authenticator: WeakReference<DittoAuthenticator> = WeakReference(authenticator)

    fun submit(dittoHandle: CPointer<CDitto>) {
        val bridge = RustBridge(
            staticCFunction(CPointer<out CPointed>::bridgeAuthenticationStatusPointerToUnitCall)
        ) { status: CPointer<dittoffi_authentication_status> ->
            authenticationStatusUpdated(status)
        }

        bridge.performRustCall {
            dittoffi_ditto_set_authentication_status_handler(
                dittoHandle,
                BoxDynFnMut1_void_dittoffi_authentication_status_ptr.cValue(
                    context,
                    kotlinFunction,
                    freeFunction
                )
            )
        }
    }

    private fun authenticationStatusUpdated(ffiAuthenticationStatus: CPointer<dittoffi_authentication_status>) {
        val isAuthenticated = dittoffi_authentication_status_is_authenticated(ffiAuthenticationStatus)
        val userId = dittoffi_authentication_status_user_id(ffiAuthenticationStatus)?.toKString()
        // The user id has already been copied into a Kotlin string by toKString, so freeing the
        // native status here leaves nothing that still reads it.
        dittoffi_authentication_status_free(ffiAuthenticationStatus)
        val authenticationStatus = DittoAuthenticationStatus(
            isAuthenticated = isAuthenticated,
            userId = userId
        )

        authenticator.get()?.authenticationStatusUpdated(
            authenticationStatus
        )
    }
}
