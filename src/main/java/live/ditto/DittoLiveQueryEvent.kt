package live.ditto

import java.math.BigInteger

/** Live query callback event type.  */
sealed class DittoLiveQueryEvent {
    /**
     * Only the native document pointers are hashed, so the result comes from documentsHash, not
     * from Kotlin equality of the documents.
     */
    fun hash(documents: List<DittoDocument>): BigInteger {
        val docsSlice = documents.map { it.docHandleWrapper.docPtr }
        return documentsHash(docsSlice)
    }

    /**
     * Takes the same pointer list as hash but returns documentsHashMnemonic's string form.
     */
    fun hashMnemonic(documents: List<DittoDocument>): String {
        val docsSlice = documents.map { it.docHandleWrapper.docPtr }
        return documentsHashMnemonic(docsSlice)
    }

    /**
     * Initial event, indicates the state of the result set when the query was issued.
     */
    object Initial : DittoLiveQueryEvent()

    /**
     * Update event, notifies the subscriber that changes to the result set have occured.
     *
     * Indexes sets do not intersect.
     *
     * @property oldDocuments The state of the result set when the query has been issued.
     * @property insertions Indices of inserted documents
     * @property deletions Indices of deleted documents
     * @property updates Indices of updated documents
     * @property moves Move document from an index to another
     *
     */
    class Update(
        @JvmField val oldDocuments: List<DittoDocument>,
        @JvmField val insertions: List<Int>,
        @JvmField val deletions: List<Int>,
        @JvmField val updates: List<Int>,
        @JvmField val moves: List<DittoLiveQueryMove>
    ) : DittoLiveQueryEvent() {}
}
