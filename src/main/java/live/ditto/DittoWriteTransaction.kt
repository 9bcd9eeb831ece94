/*
 * Holds a native write-transaction pointer, its handle wrapper and a results list that pending
 * operations append to; scoped and the indexing operator both yield a DittoScopedWriteTransaction
 * bound to a collection name.
 */
package live.ditto

import dittoffi.jvm.CWriteTransaction
import kotlinx.cinterop.CPointer
import live.ditto.internal.ffi.DittoHandleWrapper

public class DittoWriteTransaction internal constructor(
    internal val writeTxn: CPointer<CWriteTransaction>,
    internal val dittoHandleWrapper: DittoHandleWrapper,
) {
    public var results: MutableList<DittoWriteTransactionResult> = mutableListOf()

    public fun scoped(collectionName: String): DittoScopedWriteTransaction =
        DittoScopedWriteTransaction(this, collectionName)

    public operator fun get(collectionName: String): DittoScopedWriteTransaction = scoped(collectionName)
}
