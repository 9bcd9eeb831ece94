/*
 * Callback handed a DittoWriteTransaction so it can perform writes inside it.
 */
package live.ditto

public fun interface DittoWriteTransactionHandler {
    public fun write(transaction: DittoWriteTransaction)
}
