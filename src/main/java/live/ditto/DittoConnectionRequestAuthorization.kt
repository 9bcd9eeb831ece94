/*
 * The two answers a connection request handler can return.
 */
package live.ditto

enum class DittoConnectionRequestAuthorization {
    Allow,
    Deny
}
