/*
 * Callback taking optional client info JSON and optional error; its default body does nothing.
 */
package live.ditto

interface DittoLoginCallback {
    fun callback(clientInfoJSON: String?, error: DittoError?) {}
}
