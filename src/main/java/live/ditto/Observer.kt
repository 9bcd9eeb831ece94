package live.ditto

// Define the observer interface for authentication callback
internal interface Observer {
    /**
     * Implementations are given the authentication status to act on.
     */
    fun notifyChanged(authStatus: DittoAuthenticationStatus)
}
