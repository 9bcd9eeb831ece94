/*
 * Declares a one-method callback that receives a nullable mutable document to update.
 */
package live.ditto

interface DittoSingleMutableDocumentUpdater {
    fun update(
        doc: DittoMutableDocument?,
    )
}
