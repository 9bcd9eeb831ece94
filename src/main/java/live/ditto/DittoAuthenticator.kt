package live.ditto

import dittoffi.ditto_auth_client_is_web_valid
import dittoffi.ditto_auth_client_login_with_credentials
import dittoffi.ditto_auth_client_login_with_token
import dittoffi.ditto_auth_client_login_with_token_and_feedback
import dittoffi.ditto_auth_client_logout
import dittoffi.ditto_auth_client_user_id
import java.io.Closeable
import java.lang.ref.WeakReference
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import live.ditto.internal.thread

/**
 * Class used for handling the Ditto authentication flow.
 *
 * @property callback Implementation of [DittoAuthenticationCallback]
 */
class DittoAuthenticator(
    private var weakDitto: WeakReference<DittoBase>? = null,
    internal val callback: DittoAuthenticationCallback
) {
    /**
     * Holds the observers added through observeStatus; they hear of a status only when it differs
     * from the previous one.
     */
    private var observerManager: DittoObserverManager = DittoObserverManager()

    /**
     *  Current status of authentication
     */
    var status: DittoAuthenticationStatus = DittoAuthenticationStatus(true, null)
        /**
         * Starts as valid with no user id, and keeps that value if there is no live Ditto or
         * handle when init runs.
         */
        private set

    init {
        // Reads the native status without notifying, because nothing can be observing yet during
        // construction.
        update(false)
    }

    /**
     * Call in order to log in with an authentication. This should be called once for each authentication callback: [DittoAuthenticationCallback.authenticationRequired].
     * @param token The token that you received from your app's authentication provider.
     * @param provider The identifier for the authentication provider that issued the token.
     * @param completion Invoked with `null` on success, or with the error on failure.
     */
    @Deprecated(
        message = "Use the `login` method that provides access to the clientInfo JSON string in the completion lambda instead."
    )
    /**
     * If the Ditto instance is gone or has no handle, nothing runs and completion is never
     * invoked. Unlike login, this path does not refresh status.
     */
    fun loginWithToken(
        token: String,
        provider: String,
        completion: (error: DittoError?) -> Unit
    ) {
        weakDitto
            ?.get()
            ?.dittoHandleWrapper
            ?.ifNonNull { dittoHandle ->
                thread({
                    val errorCode = ditto_auth_client_login_with_token(
                        dittoHandle,
                        token,
                        provider
                    )
                    // Every nonzero code becomes the same FailedToAuthenticate error, so the
                    // native code is not passed on.
                    when (errorCode) {
                        0 -> {
                            completion(null)
                        }
                        else -> {
                            completion(
                                DittoError.AuthenticationError(DittoError.AuthenticationErrorReason.FailedToAuthenticate)
                            )
                        }
                    }
                })
        }
    }

    fun login(
        token: String,
        provider: String,
        completion: (clientInfoJSON: String?, error: DittoError?) -> Unit
    ) {
        weakDitto
            ?.get()
            ?.dittoHandleWrapper
            ?.ifNonNull { dittoHandle ->
                thread({
                    // The returned struct is only valid inside useContents, so the C string is
                    // copied into a Kotlin String there.
                    ditto_auth_client_login_with_token_and_feedback(
                        dittoHandle,
                        token,
                        provider
                    ).useContents {
                        // Status is refreshed and observers are notified before completion runs,
                        // so the caller sees the post-login status.
                        update(true)

                        // The client info is passed on failure as well and may be null on either
                        // path.
                        val clientInfoString: String? = c_string?.toKString()
                        if (status_code == 0) {
                            completion(clientInfoString, null)
                        } else {
                            completion(
                                clientInfoString,
                                DittoError.AuthenticationError(DittoError.AuthenticationErrorReason.FailedToAuthenticate)
                            )
                        }
                    }
                })
            }
    }

    fun loginWithCredentials(
        username: String,
        password: String,
        provider: String,
        completion: (error: DittoError?) -> Unit
    ) {
        weakDitto
            ?.get()
            ?.dittoHandleWrapper
            ?.ifNonNull { dittoHandle ->
                thread({
                    val errorCode = ditto_auth_client_login_with_credentials(
                        dittoHandle,
                        username,
                        password,
                        provider
                    )
                    // As with token login, every nonzero code maps to FailedToAuthenticate, and
                    // status is not refreshed here.
                    when (errorCode) {
                        0 -> {
                            completion(null)
                        }
                        else -> {
                            completion(
                                DittoError.AuthenticationError(DittoError.AuthenticationErrorReason.FailedToAuthenticate)
                            )
                        }
                    }
                })
            }
    }

    @Deprecated(
        message = "Use the `login` method that provides access to the clientInfo JSON string in the completion callback instead."
    )
    /**
     * Wraps the callback interface and forwards to the lambda overload.
     */
    fun loginWithToken(
        token: String,
        provider: String,
        completionCallback: DittoLoginCompletionCallback
    ) {
        loginWithToken(token, provider) { err: DittoError? ->
            completionCallback.callback(err)
        }
    }

    fun login(
        token: String,
        provider: String,
        completionCallback: DittoLoginCallback
    ) {
        login(token, provider) { clientInfoJSON: String?, err: DittoError? ->
            completionCallback.callback(clientInfoJSON, err)
        }
    }

    fun loginWithCredentials(
        username: String,
        password: String,
        provider: String,
        completionCallback: DittoLoginCompletionCallback
    ) {
        loginWithCredentials(username, password, provider) { err: DittoError? ->
            completionCallback.callback(err)
        }
    }

    /**
     * Logs the user out of the auth client, stops sync on the Ditto instance and then
     * invokes [cleanupFn] with that instance, if one is given.
     */
    fun logout(cleanupFn: ((ditto: DittoBase) -> Unit)? = null) {
        // A null reference is logged as a warning. A collected referent falls through to the debug
        // log below.
        if (weakDitto == null) {
            DittoLog.w(TAG, "Unable to logout. An internal weak reference no longer points to " +
                            "a live object.")
        } else {
            weakDitto?.get()?.let { ditto ->
                ditto.dittoHandleWrapper.ifNonNull { dittoHandle ->
                    ditto_auth_client_logout(dittoHandle)
                }

                // Sync is stopped even when the handle is absent and the native logout was
                // skipped.
                ditto.stopSync()

                cleanupFn?.invoke(ditto)
                // Runs after cleanupFn, so observers see the logged-out status only once cleanup
                // has finished.
                update(true)
            } ?: run {
                DittoLog.d(TAG, "Weak Ditto in authenticator is pointing to null")
            }
        }
    }

    fun logout(cleanupFn: DittoLogoutCleanupFn) {
        logout { ditto: DittoBase ->
            cleanupFn.cleanup(ditto)
        }
    }

    /**
     * Add an observer of Authentication status changes.
     *
     * @sample
     * val observer
     * = authenticator.observeStatus { authenticationStatus ->
     *  println("auth status changed: ${authenticationStatus.isAuthenticated}")
     *  }
     *
     * Hold onto the observer instance to ensure observation lasts as long as you need
     *
     * @return The observer as a [Closeable]. The caller of this method is responsible for holding
     *         onto it. For as long as it lives, the observer will live.
     */
    fun observeStatus(callback: (DittoAuthenticationStatus) -> Unit): Closeable {
        // If the caller drops the returned observer, its finalizer closes it and it is removed
        // from the manager.
        val authObserver = DittoAuthenticatorObserver(observerManager, callback)
        observerManager.addObserver(authObserver)

        return authObserver
    }

    fun observeStatus(callback: DittoAuthenticationStatusDidChangeCallback): Closeable {
        return observeStatus { status: DittoAuthenticationStatus ->
            callback.authenticationStatusDidChange(status)
        }
    }

    // No seconds left means authentication is required right away.
    internal fun authenticationExpiring(secondsRemaining: Long) {
        // Zero or negative seconds means the token has already expired, so login is required
        // rather than a warning.
        if (secondsRemaining <= 0) {
            callback.authenticationRequired(this)
        } else {
            callback.authenticationExpiringSoon(this, secondsRemaining)
        }
    }

    internal fun authenticationStatusUpdated(authenticationStatus: DittoAuthenticationStatus) {
        val previousStatus = status
        // Assigned before notifying, so listeners reading status see the new value.
        status = authenticationStatus
        // Equality is compared with equals. The callback is told first, then the observers.
        if (previousStatus != authenticationStatus) {
            callback.authenticationStatusDidChange(this)
            observerManager.notifyObservers(status)
        }
    }

    // Reads the current status from the native auth client; listeners are told only when asked.
    private fun update(shouldNotify: Boolean) {
        // This is a silent no-op when Ditto has been collected or has no handle.
        weakDitto?.get()?.let { ditto ->
            ditto.dittoHandleWrapper.ifNonNull { dittoHandle ->
                val isValid = ditto_auth_client_is_web_valid(
                    dittoHandle
                ) != 0

                // A null pointer from the native side gives a null user id.
                val userId: String? = ditto_auth_client_user_id(
                    dittoHandle
                )?.toKString()

                val newStatus = DittoAuthenticationStatus(isValid, userId)

                if (shouldNotify) {
                    authenticationStatusUpdated(newStatus)
                } else {
                    status = newStatus
                }
            }
        }
    }

    companion object {
        private const val TAG: String = "DittoAuthenticator"
    }
}
