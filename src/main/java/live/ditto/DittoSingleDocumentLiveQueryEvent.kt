package live.ditto

import java.math.BigInteger

/**
 * A class containing information about an update to a document since the last event.
 */
class DittoSingleDocumentLiveQueryEvent internal constructor(
    @JvmField
    val isInitial: Boolean,
    @JvmField
    val oldDocument: DittoDocument?
) {

    /**
     * Returns the hash of the given document, or of no documents if it is null
     */
    fun hash(document: DittoDocument?): BigInteger {
        // A null document, or one with no handle or pointer, gives an empty list, so this hashes
        // zero documents.
        val docsSlice = listOfNotNull(document?.docHandleWrapper?.docPtr)
        return documentsHash(docsSlice)
    }

    /**
     * Returns the hash mnemonic of the given document, or of no documents if it is null
     */
    fun hashMnemonic(document: DittoDocument?): String {
        // Same empty-list rule as hash.
        val docsSlice = listOfNotNull(document?.docHandleWrapper?.docPtr)
        return documentsHashMnemonic(docsSlice)
    }

}
