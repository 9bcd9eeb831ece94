package live.ditto

import dittoffi.dittoffi_query_result_item_cbor
import dittoffi.dittoffi_query_result_item_free
import dittoffi.dittoffi_query_result_item_json
import dittoffi.jvm.dittoffi_query_result_item
import java.io.Closeable
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.readBytes
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import live.ditto.internal.MutexLock
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.decodeValueFromCBOR

/**
 * A single query result item that needs to be decoded to be used.
 *
 * The result does not have to be decoded if it is not used. It can be forwarded over the wire using
 * [cborData].
 */
class DittoQueryResultItem(val ffiDqlResult: CPointer<dittoffi_query_result_item>) :
        Closeable {

    companion object {
        private const val TAG = "DittoQueryResultItem"
    }

    private var materializedValue: Map<String, Any?>? = null
    private var isClosed = false

    private val syncLock = MutexLock()

    /**
     * Returns the value of this item.
     */
    val value: Map<String, Any?>
        @Throws(Exception::class, DittoError::class)
        get() {
            synchronized(syncLock) {
                // materialize() logs and returns null when decoding fails, so this getter is where
                // that failure becomes an exception.
                materialize()
                return this.materializedValue
                        ?: throw Exception("Internal inconsistency, materialized value is nil after `materialize()`.")
            }
        }

    /** Returns `true` if this item is materialized.  */
    fun isMaterialized(): Boolean {
        // True only after a successful decode and before dematerialize().
        synchronized(syncLock) { return this.materializedValue != null }
    }

    /**
     * Lazily materializes the decoded query result value.
     */
    @Throws(DittoError::class)
    fun materialize(): Map<String, Any?>? {
        synchronized(syncLock) {
            // The cached value skips decoding. Holding the lock keeps two threads from decoding
            // the same item at once.
            return this.materializedValue ?: try {
                // A CBOR payload that decodes to null counts as an error and ends in the catch
                // below.
                val materializedValue =
                        decodeValueFromCBOR(this.cborData(), NullableValueMapSerializer)
                                ?: throw DittoError.StoreError(
                                        DittoError.StoreErrorReason.FailedToDecodeValue(
                                                Exception("Error decoding query result item data from CBOR")
                                        )
                                )
                this.materializedValue = materializedValue
                materializedValue
            } catch (e: Exception) {
                DittoLog.e(
                        TAG,
                        "Internal inconsistency, couldn't materialize query result item due to CBOR decoding error: $e"
                )
                null
            }
        }
    }

    /**
     * Explicitly dematerializes this item, removing its decoded content from memory.
     */
    fun dematerialize() {
        // The next value access or materialize() call decodes the CBOR data again.
        synchronized(syncLock) { this.materializedValue = null }
    }

    /**
     * Returns the query result as CBOR encoded data, suitable for transferring to other devices and
     * further processing.
     */
    fun cborData(): ByteArray =
            dittoffi_query_result_item_cbor(ffiDqlResult).useContents { array.readBytes(size) }

    /**
     * Returns the query result as JSON stirng, suitable for transferring to other devices and
     * further processing.
     */
    fun jsonString(): String =
            dittoffi_query_result_item_json(ffiDqlResult)?.toKString()
                    ?: throw Exception("Internal inconsistency, couldn't decode JSON from C string.")

    /**
     * Closes this [DittoQueryResultItem] and releases ressources associated with it.
     *
     * This method can safely be called multiple times, and it will only perform the action once.
     */
    override fun close() {
        synchronized(syncLock) {
            // This guard means the native item is freed only once, even if both close() and
            // finalize() run.
            if (isClosed) {
                return
            }

            isClosed = true
            dittoffi_query_result_item_free(ffiDqlResult)
        }
    }

    protected fun finalize() {
        close()
    }
}
