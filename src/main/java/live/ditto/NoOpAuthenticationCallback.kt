/*
 * Authentication callback that ignores required and expiring events, while status changes fall
 * through to the interface's default behaviour.
 */
package live.ditto

internal class NoOpAuthenticationCallback : DittoAuthenticationCallback {
    override fun authenticationRequired(authenticator: DittoAuthenticator) {
        // No operation
    }

    override fun authenticationExpiringSoon(authenticator: DittoAuthenticator, secondsRemaining: Long) {
        // No operation
    }

    override fun authenticationStatusDidChange(authenticator: DittoAuthenticator) {
        super.authenticationStatusDidChange(authenticator)
    }
}
