// Stand-in for the native core's attachments.
package dittoffi

import dittoffi.jvm.AttachmentHandle
import dittoffi.jvm.CDitto
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar

fun ditto_new_attachment_from_file(
    ditto: CPointer<CDitto>,
    source_path: String,
    file_operation: AttachmentFileOperation,
    out_attachment: CPointer<CAttachment>,
): UInt = throw NotImplementedError("issue [H]")

fun ditto_get_complete_attachment_path(ditto: CPointer<CDitto>, handle: CPointer<AttachmentHandle>): CPointer<ByteVar> =
    throw NotImplementedError("issue [H]")

fun ditto_free_attachment_handle(handle: CPointer<AttachmentHandle>): Unit = throw NotImplementedError("issue [H]")

fun ditto_resolve_attachment(
    ditto: CPointer<CDitto>,
    id: CValue<DynamicArray<UByteVar>>,
    data: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    on_complete: CPointer<CFunction<(CPointer<out CPointed>, CPointer<AttachmentHandle>) -> Unit>>,
    on_progress: CPointer<CFunction<(CPointer<out CPointed>, ULong, ULong) -> Unit>>,
    on_deleted: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
): CValue<CancelTokenResult> = throw NotImplementedError("issue [H]")

fun ditto_cancel_resolve_attachment(ditto: CPointer<CDitto>, id: CValue<DynamicArray<UByteVar>>, cancel_token: ULong): Int =
    throw NotImplementedError("issue [H]")
