package live.ditto

/**
 * Status indicating whether a user is authenticated and their associated userId, if logged in
 */
data class DittoAuthenticationStatus(
    val isAuthenticated: Boolean,
    val userId: String?
)
