/*
 * Wraps a native document pointer for mutation: key lookups hand out paths that share its pointer,
 * id and results collector, and value decodes the whole document on each read.
 */
package live.ditto

import dittoffi.jvm.CDocument

import kotlinx.cinterop.CPointer

import live.ditto.serialization.NullableValueMapSerializer

class DittoMutableDocument(
    internal val docPtr: CPointer<CDocument>
) {

    val id: DittoDocumentId = DittoDocumentId.fromDocPtr(docPtr)
    /**
     * Shared by every path made from this document, so all their mutations land in one list.
     */
    private val resultsWrapper = UpdateResultsWrapper()
    internal val results: List<DittoUpdateResult>
        get() =
            resultsWrapper.results

    operator fun get(key: String): DittoMutableDocumentPath {
        return DittoMutableDocumentPath(
            docId = this.id,
            initialPath = key,
            docPtr = this.docPtr,
            resultsWrapper = this.resultsWrapper
        )
    }

    val value: Map<String, Any?>
        get() = decodeEntireDocument(this.docPtr, NullableValueMapSerializer)

    override fun toString(): String = "DittoMutableDocument - Id: $id value: $value"
}
