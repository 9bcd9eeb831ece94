/*
 * Runs one write operation on a single document, identified by collection name and ID, inside the
 * parent write transaction. Each operation passes the parent's handle wrapper and native write
 * transaction to DocumentOperator. It then appends the outcome to the parent's results list.
 * Removal and eviction are recorded only when the operator reports success, while an update is
 * recorded whenever the operator call returns.
 */
package live.ditto

import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.CPointer

/**
 * Provides the terminal operations (`update`, `exec`, `remove`, `evict`) for the document
 * with a given ID inside a [DittoWriteTransaction].
 */
class DittoWriteTransactionPendingIdSpecificOperation internal constructor(
    val collectionName: String,
    val docId: DittoDocumentId,
    private val baseTransaction: DittoWriteTransaction,
) {
    /**
     * Read from the parent on every access instead of being cached, so all operations here run
     * against the parent's current native transaction.
     */
    val writeTxn: CPointer<CWriteTransaction>
        get() = baseTransaction.writeTxn

    /**
     * Returns whatever the operator returns, possibly null, and unlike the other operations it
     * adds no entry to the parent's results.
     */
    fun exec(): DittoDocument? =
        DocumentOperator.exec(
            docID = docId,
            collectionName = collectionName,
            dittoHandleWrapper = baseTransaction.dittoHandleWrapper,
            writeTxn = writeTxn,
        )

    fun remove(): Boolean {
        val wasRemoved =
            DocumentOperator.remove(
                docID = docId,
                collectionName = collectionName,
                dittoHandleWrapper = baseTransaction.dittoHandleWrapper,
                writeTxn = writeTxn,
            )
        // Nothing is recorded when the operator returns false, so results list only documents that
        // were actually removed.
        if (wasRemoved) baseTransaction.results.add(DittoWriteTransactionResult.Removed(docId, collectionName))
        return wasRemoved
    }

    fun evict(): Boolean {
        val wasEvicted =
            DocumentOperator.evict(
                docID = docId,
                collectionName = collectionName,
                dittoHandleWrapper = baseTransaction.dittoHandleWrapper,
                writeTxn = writeTxn,
            )
        if (wasEvicted) baseTransaction.results.add(DittoWriteTransactionResult.Evicted(docId, collectionName))
        return wasEvicted
    }

    /**
     * The operator hands the closure a nullable document, and the wrapper skips the caller's
     * closure when it is null.
     */
    fun update(closure: (DittoMutableDocument) -> Unit): List<DittoUpdateResult> {
        val results =
            DocumentOperator.update(
                docID = docId,
                collectionName = collectionName,
                dittoHandleWrapper = baseTransaction.dittoHandleWrapper,
                writeTxn = writeTxn,
                closure = { it?.let(closure) },
            )
        // Recorded unconditionally, even when the closure never ran because no document was
        // supplied.
        baseTransaction.results.add(DittoWriteTransactionResult.Updated(docId, collectionName))
        return results
    }

    /**
     * Adapts the updater interface to the closure form, so both overloads share the same operator
     * call and result recording.
     */
    fun update(updater: DittoSingleMutableDocumentUpdater): List<DittoUpdateResult> =
        update(closure = { doc -> updater.update(doc) })

    companion object {
        internal val TAG = "DittoWriteTransactionPendingIdSpecificOperation"
    }
}
