package live.ditto

/**
 * Emitted by each write operation during a [DittoWriteTransaction] to describe the outcome.
 */
sealed class DittoWriteTransactionResult {
    class Inserted(@JvmField val id: DittoDocumentId, @JvmField val collection: String) : DittoWriteTransactionResult()

    class Updated(@JvmField val id: DittoDocumentId, @JvmField val collection: String) : DittoWriteTransactionResult()

    class Evicted(@JvmField val id: DittoDocumentId, @JvmField val collection: String) : DittoWriteTransactionResult()

    class Removed(@JvmField val id: DittoDocumentId, @JvmField val collection: String) : DittoWriteTransactionResult()
}
