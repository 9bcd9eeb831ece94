package live.ditto

/**
 * A class that represents a transaction scoped to a particular collection
 */
class DittoScopedWriteTransaction internal constructor(
    internal val baseTransaction: DittoWriteTransaction,
    val collectionName: String,
) {
    /**
     * Upsert an entity into the store within the context of the transaction
     */
    @JvmOverloads
    @Throws(DittoError::class)
    fun <T : Any> upsert(
        value: T,
        writeStrategy: DittoWriteStrategy = DittoWriteStrategy.Merge,
        hint: String? = null
    ): DittoDocumentId {
        // The collection is bound to the base transaction's write handle, so this upsert joins
        // that transaction rather than writing alone.
        val docId = DittoCollection(collectionName, baseTransaction.dittoHandleWrapper)
                .upsert(value, baseTransaction.writeTxn, writeStrategy, hint)
        // Always recorded as Inserted, whatever the write strategy; nothing is recorded if the
        // upsert throws.
        baseTransaction.results.add(DittoWriteTransactionResult.Inserted(docId, collectionName))
        return docId
    }

    /**
     * Query for a document with the provided id. Mutations made using the function will be made within the context of the transaction
     */
    fun findById(id: DittoDocumentId): DittoWriteTransactionPendingIdSpecificOperation {
        return DittoWriteTransactionPendingIdSpecificOperation(
            this.collectionName,
            id,
            this.baseTransaction
        )
    }

    /**
     * Query for documents with given query. Mutations made using the function will be made within the context of the transaction
     */
    fun find(query: String): DittoWriteTransactionPendingCursorOperation {
        // This overload passes null for the query arguments.
        return DittoWriteTransactionPendingCursorOperation(
            this.collectionName,
            query,
            null,
            this.baseTransaction
        )
    }

    /**
     * Query for documents with given query. Mutations made using the function will be made within the context of the transaction
     */
    fun find(
        query: String,
        queryArgs: Map<String, Any>
    ): DittoWriteTransactionPendingCursorOperation {
        return DittoWriteTransactionPendingCursorOperation(
            this.collectionName,
            query,
            queryArgs,
            this.baseTransaction
        )
    }

    /**
     * Returns a cursor which enumerates all matched documents in the transaction.
     * Mutations made using the function will be made within the context of the transaction
     */
    fun findAll(): DittoWriteTransactionPendingCursorOperation {
        // The query "true" matches every document in the collection.
        return find("true")
    }
}
