package live.ditto

/**
 * Callback interface that allows for user interaction with authentication.
 */
interface DittoAuthenticationCallback {

    /**
     * Authentication required handler.
     *
     * Called when authentication is required, any dependencies that require (or will require)
     * authentication should be activated once the user authentication has been completed.
     */
    fun authenticationRequired(authenticator: DittoAuthenticator)

    /**
     * Authentication "expiring soon" handler.
     *
     * Called calculated number of seconds before the authentication is expected to expire.
     */
    fun authenticationExpiringSoon(authenticator: DittoAuthenticator, secondsRemaining: Long)

    /**
     * Authentication status handler.
     *
     * Called after authenticate has been called to identify a user or when a user
     * switches transport or a user's peer status changes after authentication is validated
     *
     * This handler is optional to implement.
     */
    fun authenticationStatusDidChange(authenticator: DittoAuthenticator) {}
}
