// Stand-in for the native core's authentication.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CLoginProvider
import dittoffi.jvm.dittoffi_authentication_status
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue

fun ditto_auth_client_make_login_provider(
    expirationHandlerContext: CPointer<out CPointed>?,
    retainFn: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    releaseFn: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callbackFn: CPointer<CFunction<(CPointer<out CPointed>, UInt) -> Unit>>,
): CPointer<CLoginProvider> = throw NotImplementedError("issue [I]")

fun ditto_auth_set_login_provider(ditto: CPointer<CDitto>, login_provider: CPointer<CLoginProvider>): Unit =
    throw NotImplementedError("issue [I]")

fun ditto_auth_client_is_web_valid(ditto: CPointer<CDitto>): Int = throw NotImplementedError("issue [I]")

fun ditto_auth_client_user_id(ditto: CPointer<CDitto>): CPointer<ByteVar>? = throw NotImplementedError("issue [I]")

fun ditto_auth_client_login_with_token(ditto: CPointer<CDitto>, token: String, provider: String): Int =
    throw NotImplementedError("issue [I]")

fun ditto_auth_client_login_with_token_and_feedback(ditto: CPointer<CDitto>, token: String, provider: String): CValue<CStringResult> =
    throw NotImplementedError("issue [I]")

fun ditto_auth_client_login_with_credentials(ditto: CPointer<CDitto>, username: String, password: String, provider: String): Int =
    throw NotImplementedError("issue [I]")

fun ditto_auth_client_logout(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [I]")

fun dittoffi_ditto_set_authentication_status_handler(
    ditto: CPointer<CDitto>,
    handler: CValue<BoxDynFnMut1_void_dittoffi_authentication_status_ptr>,
): Unit = throw NotImplementedError("issue [I]")

fun dittoffi_authentication_status_is_authenticated(status: CPointer<dittoffi_authentication_status>): Boolean =
    throw NotImplementedError("issue [I]")

fun dittoffi_authentication_status_user_id(status: CPointer<dittoffi_authentication_status>): CPointer<ByteVar>? =
    throw NotImplementedError("issue [I]")

fun dittoffi_authentication_status_free(status: CPointer<dittoffi_authentication_status>): Unit =
    throw NotImplementedError("issue [I]")
