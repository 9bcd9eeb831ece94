package live.ditto

import dittoffi.dittoffi_query_result_free
import dittoffi.dittoffi_query_result_item_at
import dittoffi.dittoffi_query_result_item_count
import dittoffi.dittoffi_query_result_mutated_document_id_at
import dittoffi.dittoffi_query_result_mutated_document_id_count
import dittoffi.jvm.dittoffi_query_result
import java.io.Closeable
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.readBytes
import kotlinx.cinterop.useContents
import live.ditto.internal.MutexLock

/**
 * A query result returned from a DQL query.
 *
 * The results contain zero (empty result set), one, or multiple query result items depending on
 * the query that has been executed.
 */
class DittoQueryResult(private val ffiDqlResponse: CPointer<dittoffi_query_result>) : Closeable {

    companion object {
        private const val TAG = "DittoQueryResultItem"
    }

    private var items: List<DittoQueryResultItem> = listOf()
    private var isClosed = false

    private val syncLock = MutexLock()

    /**
     * Items are fetched eagerly here, so getItems() makes no native calls later. Each item holds
     * its own native handle and has its own close().
     */
    init {
        dittoffi_query_result_item_count(ffiDqlResponse).let {
            val ffiDqlResultItems =
                    (0u until it).map { idx -> dittoffi_query_result_item_at(ffiDqlResponse, idx) }
            items = ffiDqlResultItems.map { ffiDqlResult -> DittoQueryResultItem(ffiDqlResult) }
        }
    }

    /**
     * Returns the query result items returned by this query result.
     *
     * @return List of `DittoQueryResultItem`.
     */
    fun getItems(): List<DittoQueryResultItem> = items

    /**
     * Returns the document ids of all documents mutated by this query.
     *
     * @return set of `DittoDocumentId`.
     */
    fun mutatedDocumentIds(): Set<DittoDocumentId> {
        // Ids are read from the native result on every call rather than cached. Duplicate ids
        // collapse into one set entry.
        return dittoffi_query_result_mutated_document_id_count(ffiDqlResponse).let { count ->
            (0u until count).fold(mutableSetOf<DittoDocumentId>()) { acc, i ->
                dittoffi_query_result_mutated_document_id_at(ffiDqlResponse, i).useContents {
                    // readBytes copies size bytes out of the native buffer into a Kotlin array.
                    acc.add(DittoDocumentId(array.readBytes(size)))
                    acc
                }
            }
        }
    }

    override fun close() {
        synchronized(syncLock) {
            // Checking and setting isClosed under the lock means the native result is freed at
            // most once, even if close() and finalize() run together.
            if (isClosed) {
                return
            }

            isClosed = true
            dittoffi_query_result_free(ffiDqlResponse)
        }
    }

    /**
     * Frees the native result if the caller never closed it. After an explicit close() this does
     * nothing.
     */
    protected fun finalize() {
        close()
    }
}
