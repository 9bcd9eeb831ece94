package live.ditto

import dittoffi.TODONullptr
import dittoffi.ditto_free_attachment_handle
import dittoffi.ditto_get_complete_attachment_path
import dittoffi.jvm.AttachmentHandle

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.file.FileAlreadyExistsException

import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import live.ditto.internal.MutexLock
import live.ditto.internal.copyTo
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.internal.inputStream
import live.ditto.internal.readBytes
import live.ditto.serialization.DittoAttachmentSerializer

/**
 * `Ditto` attachments are the mechanism used to store and sync large binary blobs like images or documents.
 *
 * Attachments are content-addressed and identified using an `id` ([DittoAttachment.id]), a [DittoAttachmentToken]
 * is the "syncable" representation of an attachment.
 *
 * The attachment's id bytes, length and metadata are used for equality between attachments.
 *
 * ## Important - Use [metadata] to Describe Attachments
 * It is important that users use [DittoAttachment.metadata] to describe data stored in the path, as it is how users can
 * later distinguish whether or not an attachment was intended for them.
 *
 * For example, if you place a User profile photo attachment in Ditto, you should add some keys like:
 * ```java
 * HashMap<String, String> metadata = new HashMap<>();
 * metadata.put("collection", "users");
 * metadata.put("userId", "1");
 * metadata.put("type", "profile photo");
 * ```
 * In the future, you could then filter or listen on keys like `type` to implement more complex logic, performing query
 * operations like `SELECT * WHERE type = 'profile photo' AND userId = '1'`.
 */

@Serializable(with = DittoAttachmentSerializer::class)
public class DittoAttachment internal constructor(
    internal val idBytes: UByteArray,
    public val len: ULong,
    public val metadata: Map<String, String>,
    @Transient private var attachmentHandle: CPointer<AttachmentHandle>? = null,
    @Transient private val dittoHandleWrapper: DittoHandleWrapper = DittoHandleWrapper(null),
) : Closeable {

    /**
     * The attachment takes over the handle, and close or finalize frees it.
     */
    internal constructor(token: DittoAttachmentToken, handle: CPointer<AttachmentHandle>, dittoHandleWrapper: DittoHandleWrapper)
            : this(token.idBytes, token.len, token.metadata, handle, dittoHandleWrapper)

    @Suppress("private")
    private val syncLock = MutexLock()

    // Resolved once through the native handle on first access.
    private val path: String by lazy {
        // The path is cached after the first read, so data, inputStream and copyToPath still
        // resolve it after close has released the handle.
        dittoHandleWrapper.withUnwrapped {
            ditto_get_complete_attachment_path(it, attachmentHandle ?: TODONullptr()).toKString()
        }
    }

    /**
     * Unique identifier for the attachment, used to verify data integrity when moving peer-to-peer.
     */
    public val id: String
        get() = base64Encode(idBytes)

    /**
     * The length of the attachment (in bytes).
     */
    public val length: BigInteger
        get() = len.toBigInteger()

    /**
     * Get the attachment's data as a `ByteArray`.
     */
    @Suppress("Detekt.MagicNumber")
    public val data: ByteArray
        get() = File(path).readBytes()

    /**
     * Fetch the contents from this attachment's location in the filesystem as an `InputStream`.
     */
    public val inputStream: FileInputStream
        get() = File(path).inputStream()

    /**
     * Copies the attachment's data from its location on the filesystem
     * to `path`.
     */
    public fun copyToPath(path: String) {
        // FileAlreadyExistsException is a subclass of IOException, so it must be caught first.
        // Otherwise an existing target would be reported as a generic copy failure.
        try {
            File(this.path).copyTo(File(path))
        } catch (e: kotlin.io.FileAlreadyExistsException) {
            throw DittoError.StoreError(DittoError.StoreErrorReason.AttachmentCopyTargetAlreadyExists(FileAlreadyExistsException(path)))
        } catch (e: IOException) {
            throw DittoError.StoreError(DittoError.StoreErrorReason.FailedToCopyAttachment(e))
        }
    }

    /**
     * Closes this resource, relinquishing any underlying resources.
     * This method is invoked automatically on objects managed by the `use` function.
     *
     * @see [Closeable]
     * @see [AutoCloseable]
     */
    override fun close(): Unit =
        synchronized(syncLock) {
            // The field is cleared under the lock before freeing. A second close, or the finalizer
            // running after an explicit close, then finds null and never frees the handle twice.
            attachmentHandle?.also {
                attachmentHandle = null
                ditto_free_attachment_handle(it)
            }
        }

    /**
     * Frees the native handle if the caller never closed the attachment. Calling close again is
     * harmless.
     */
    protected fun finalize(): Unit = close()

    /**
     * Only the id bytes, length and metadata count toward equality. Two instances wrapping
     * different handles for the same token are equal.
     */
    @Suppress("ComplexMethod")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as DittoAttachment

        if (!idBytes.contentEquals(other.idBytes)) return false
        if (len != other.len) return false
        if (metadata != other.metadata) return false

        return true
    }

    /**
     * Built from exactly the fields used in equals, with idBytes hashed by content, so equal
     * attachments hash alike.
     */
    override fun hashCode(): Int {
        var result = idBytes.contentHashCode()
        result = 31 * result + len.hashCode()
        result = 31 * result + metadata.hashCode()
        return result
    }

    override fun toString(): String = "DittoAttachment(len=$len, metadata=$metadata, idBytes=$idBytes)"
}
