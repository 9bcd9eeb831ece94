// Stand-in for the native core's authentication: sign-in without a server, the login provider and the status handler.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CLoginProvider
import dittoffi.jvm.dittoffi_authentication_status
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import kotlinx.cinterop.useContents
import java.security.MessageDigest

private typealias ExpiryCallback = (CPointer<out CPointed>, UInt) -> Unit

/** The sign-in state of one instance: the signed-in user, the login provider and the status handler box. */
private class AuthState {
    @Volatile
    var userId: String? = null
    private var provider: KeptCallback<ExpiryCallback>? = null
    private var handler: BoxDynFnMut1_void_dittoffi_authentication_status_ptr? = null

    val currentHandler get() = synchronized(this) { handler }

    /** Keeps [new] as the login provider, dropping the old one. */
    fun setProvider(new: KeptCallback<ExpiryCallback>?) = synchronized(this) { provider.also { provider = new } }?.drop()

    /** Keeps [new] as the status handler, freeing the old box. */
    fun setHandler(new: BoxDynFnMut1_void_dittoffi_authentication_status_ptr?) =
        synchronized(this) { handler.also { handler = new } }?.let { it.free!!(it.env_ptr!!) }
}

private val Instance.auth: AuthState
    get() = part { AuthState().also { state -> onShutdown { state.setProvider(null); state.setHandler(null) } } }

/** Signs [userId] in (null signs out); a change reaches the status handler with the status at delivery. */
private fun Instance.setUser(userId: String?) {
    val state = auth
    if (synchronized(state) { (state.userId != userId).also { state.userId = userId } }) events.execute {
        val box = state.currentHandler ?: return@execute
        val id = state.userId
        box.call!!(box.env_ptr!!, dittoffi_authentication_status(id != null, id?.let(::cString)).ptr)
    }
}

private const val EMPTY_LOGIN = "Login failed: the token or credentials and the provider must not be empty."

/** Signs in as [userId] when no part of [input] is empty; the status, 0 when signed in. */
private fun Instance.login(userId: String, vararg input: String): Int {
    if (input.any { it.isEmpty() }) return legacyFailure(1, EMPTY_LOGIN)
    setUser(userId)
    return 0
}

/** The user a token from [provider] signs in as. */
private fun tokenUser(token: String, provider: String) =
    "$provider:" + MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

fun ditto_auth_client_make_login_provider(
    expirationHandlerContext: CPointer<out CPointed>?,
    retainFn: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    releaseFn: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callbackFn: CPointer<CFunction<(CPointer<out CPointed>, UInt) -> Unit>>,
): CPointer<CLoginProvider> = CLoginProvider(KeptCallback.keep(expirationHandlerContext, retainFn, releaseFn, callbackFn)!!).ptr

/** The instance keeps the provider; when nobody is signed in, its expiry callback hears 0 seconds left. */
fun ditto_auth_set_login_provider(ditto: CPointer<CDitto>, login_provider: CPointer<CLoginProvider>) {
    val instance = ditto.instance
    val expiry = login_provider.pointed.expiry
    instance.auth.setProvider(expiry)
    if (instance.auth.userId == null) instance.events.execute { if (!expiry.isDropped) expiry.callback(expiry.context!!, 0u) }
}

fun ditto_auth_client_is_web_valid(ditto: CPointer<CDitto>): Int = if (ditto.instance.auth.userId != null) 1 else 0

fun ditto_auth_client_user_id(ditto: CPointer<CDitto>): CPointer<ByteVar>? = ditto.instance.auth.userId?.let(::cString)

fun ditto_auth_client_login_with_token(ditto: CPointer<CDitto>, token: String, provider: String): Int =
    ditto.instance.login(tokenUser(token, provider), token, provider)

/** Like [ditto_auth_client_login_with_token], with client info JSON: the user id, or the error. */
fun ditto_auth_client_login_with_token_and_feedback(ditto: CPointer<CDitto>, token: String, provider: String): CValue<CStringResult> {
    val user = tokenUser(token, provider)
    val status = ditto.instance.login(user, token, provider)
    return cValue {
        status_code = status
        c_string = cString(encodeJson(if (status == 0) mapOf("userId" to user) else mapOf("error" to EMPTY_LOGIN)))
    }
}

fun ditto_auth_client_login_with_credentials(ditto: CPointer<CDitto>, username: String, password: String, provider: String): Int =
    ditto.instance.login("$provider:$username", username, password, provider)

fun ditto_auth_client_logout(ditto: CPointer<CDitto>) = ditto.instance.setUser(null)

/** Keeps the handler box, freeing the one it replaces. */
fun dittoffi_ditto_set_authentication_status_handler(
    ditto: CPointer<CDitto>,
    handler: CValue<BoxDynFnMut1_void_dittoffi_authentication_status_ptr>,
) = ditto.instance.auth.setHandler(handler.useContents { this })

fun dittoffi_authentication_status_is_authenticated(status: CPointer<dittoffi_authentication_status>): Boolean =
    status.pointed.isAuthenticated

fun dittoffi_authentication_status_user_id(status: CPointer<dittoffi_authentication_status>): CPointer<ByteVar>? =
    status.pointed.userId

/** Statuses are garbage collected; freeing one is a no-op. */
fun dittoffi_authentication_status_free(status: CPointer<dittoffi_authentication_status>) {}
