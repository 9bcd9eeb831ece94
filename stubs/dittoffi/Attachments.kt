// Stand-in for the native core's attachments: files under <persistence dir>/attachments/, named by the hex SHA-256 of their bytes.
package dittoffi

import dittoffi.jvm.AttachmentHandle
import dittoffi.jvm.CDitto
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** An instance's attachments: the directory of stored files and the fetches not yet delivered, by cancel token. */
private class Attachments(val dir: File) {
    val fetches = ConcurrentHashMap<ULong, KeptCallback<(CPointer<out CPointed>, CPointer<AttachmentHandle>) -> Unit>>()
    val tokens = AtomicLong()

    fun file(id: ByteArray) = File(dir, HexFormat.of().formatHex(id))
}

private val Instance.attachments: Attachments
    get() = part {
        Attachments(File(dir, "attachments")).also { a -> onShutdown { a.fetches.keys.forEach { a.fetches.remove(it)?.drop() } } }
    }

/** Stores the file's bytes (Move then deletes the source); 3 when access is denied, 1 when it can't be read or stored. */
fun ditto_new_attachment_from_file(
    ditto: CPointer<CDitto>,
    source_path: String,
    file_operation: AttachmentFileOperation,
    out_attachment: CPointer<CAttachment>,
): UInt {
    val source = File(source_path).toPath()
    return try {
        val bytes = Files.readAllBytes(source)
        val id = MessageDigest.getInstance("SHA-256").digest(bytes)
        val file = ditto.instance.attachments.file(id)
        if (!file.isFile) file.also { it.parentFile.mkdirs() }.writeBytes(bytes)
        if (file_operation == AttachmentFileOperation.Move) Files.delete(source)
        out_attachment.pointed.apply {
            this.id = byteSlice(id)
            len = bytes.size.toULong()
            len_s = len
            handle = AttachmentHandle(file).ptr
        }
        0u
    } catch (e: AccessDeniedException) {
        legacyFailure(3, "Permission denied: ${e.file}").toUInt()
    } catch (e: IOException) {
        legacyFailure(1, "Cannot store $source_path as an attachment ($e)").toUInt()
    }
}

fun ditto_get_complete_attachment_path(ditto: CPointer<CDitto>, handle: CPointer<AttachmentHandle>): CPointer<ByteVar> =
    cString(handle.pointed.file.absolutePath)

/** Handles are garbage collected: freeing one is a no-op. */
fun ditto_free_attachment_handle(handle: CPointer<AttachmentHandle>) {}

/** A stored attachment completes on the event thread, then [data] is released; an unknown id answers 3 (not found). */
fun ditto_resolve_attachment(
    ditto: CPointer<CDitto>,
    id: CValue<DynamicArray<UByteVar>>,
    data: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    on_complete: CPointer<CFunction<(CPointer<out CPointed>, CPointer<AttachmentHandle>) -> Unit>>,
    on_progress: CPointer<CFunction<(CPointer<out CPointed>, ULong, ULong) -> Unit>>,
    on_deleted: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
): CValue<CancelTokenResult> {
    val instance = ditto.instance
    val attachments = instance.attachments
    val file = attachments.file(id.toByteArray())
    if (!file.isFile) return cValue { status_code = legacyFailure(3, "Attachment ${file.name} not found.").toUInt() }
    val token = attachments.tokens.incrementAndGet().toULong()
    val kept = KeptCallback.keep(data, retain, release, on_complete)!!
    attachments.fetches[token] = kept
    instance.events.execute {
        if (attachments.fetches.remove(token) != null) {
            kept.callback(data!!, AttachmentHandle(file).ptr)
            kept.drop()
        }
    }
    return cValue { cancel_token = token }
}

/** Drops the fetch if it is still pending; 0 also after completion. */
fun ditto_cancel_resolve_attachment(ditto: CPointer<CDitto>, id: CValue<DynamicArray<UByteVar>>, cancel_token: ULong): Int {
    ditto.instance.attachments.fetches.remove(cancel_token)?.drop()
    return 0
}
