package live.ditto

import dittoffi.TODONullptr
import dittoffi.ditto_read_transaction
import dittoffi.ditto_read_transaction_free
import dittoffi.ditto_write_transaction
import dittoffi.ditto_write_transaction_commit
import dittoffi.ditto_write_transaction_rollback
import dittoffi.jvm.CDitto
import dittoffi.jvm.CReadTransaction
import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.useContents

/**
 * Creates a Write Transaction.
 *
 * @return a pointer to the write transaction which must be committed
 */
internal fun writeTransaction(dittoHandle: CPointer<CDitto>, hint: String? = null): CPointer<CWriteTransaction> {
    return wrapLMDBResult { ditto_write_transaction(dittoHandle, hint).useContents { Pair(status_code, txn) } } ?: TODONullptr()
}

/**
 * Convenience fn to do automatic write txn commits
 *
 * @return The value returned by [txn]
 */
internal fun <T : Any> commitAndReturn(txn: (CPointer<CWriteTransaction>) -> WriteTxnResult<T>, dittoHandle: CPointer<CDitto>, elseFn: (() -> Unit)? = null): T? {
    val writeTxn = writeTransaction(dittoHandle)
    // If txn throws, the transaction is rolled back and the exception propagates.
    val ret = runCatching { txn(writeTxn) }.onFailure { ditto_write_transaction_rollback(dittoHandle, writeTxn) }.getOrThrow()

    // A failed result rolls the transaction back instead of committing it; elseFn runs and null is
    // returned in place of a value.
    if (ret.error != null) {
        ditto_write_transaction_rollback(dittoHandle, writeTxn)
        elseFn?.invoke()
        return null
    }

    // Commit the transaction
    wrapLMDB({ ditto_write_transaction_commit(dittoHandle, writeTxn) }) {
        elseFn?.invoke()
    }

    return ret.successVal
}

/**
 * Convenience fn to do automatic write txn commits
 */
internal fun commit(txn: (CPointer<CWriteTransaction>) -> Unit, dittoHandle: CPointer<CDitto>, elseFn: (() -> Unit)? = null) {
    val writeTxn = writeTransaction(dittoHandle)
    runCatching { txn(writeTxn) }.onFailure { ditto_write_transaction_rollback(dittoHandle, writeTxn) }.getOrThrow()

    wrapLMDB({ ditto_write_transaction_commit(dittoHandle, writeTxn) }) {
        elseFn?.invoke()
    }
}

/**
 * Convenience fn to do automatic write txn commits
 */
internal fun commit(dittoHandle: CPointer<CDitto>, txn: CPointer<CWriteTransaction>) {
    // Commits a transaction the caller created, with no elseFn hook.
    wrapLMDB({ ditto_write_transaction_commit(dittoHandle, txn) })
}

/**
 * Creates a read Transaction.
 *
 * @return a pointer to the read transaction which must be freed by [read]
 */
internal fun readTransaction(dittoHandle: CPointer<CDitto>): CPointer<CReadTransaction> {
    return wrapLMDBResult { ditto_read_transaction(dittoHandle).useContents { Pair(status_code, txn) } } ?: TODONullptr()
}

/**
 * Convenience fn to run a read txn and free it automatically afterwards
 */
internal fun read(txn: (CPointer<CReadTransaction>) -> Unit, dittoHandle: CPointer<CDitto>) {
    val readTxn = readTransaction(dittoHandle)
    // The finally block frees the read transaction even when txn throws.
    try {
        txn(readTxn)
    } finally {
        ditto_read_transaction_free(readTxn)
    }
}
