/*
 * Cleanup hook that receives a DittoBase; implementers must provide the cleanup body.
 */
package live.ditto

interface DittoLogoutCleanupFn {
    fun cleanup(ditto: DittoBase)
}
