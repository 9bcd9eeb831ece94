package live.ditto

/**
 * Callback indicating the authentication status has changed.
 */
interface DittoAuthenticationStatusDidChangeCallback {

    /**
     * Authentication status handler.
     *
     * Called after authenticate has been called to identify a user or when a user
     * switches transport or a user's peer status changes after authentication is validated
     */
    fun authenticationStatusDidChange(authenticationStatus: DittoAuthenticationStatus)
}
