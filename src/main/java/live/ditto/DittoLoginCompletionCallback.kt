/*
 * Completion callback taking a possibly null error; its default body does nothing.
 */
package live.ditto

interface DittoLoginCompletionCallback {
    fun callback(error: DittoError?) {}
}
