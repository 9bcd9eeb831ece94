// Stand-in for the native core's errors, panics, base64 and free functions.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.CDocument
import dittoffi.jvm.dittoffi_error
import dittoffi.jvm.dittoffi_panic
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.UByteVarOf
import kotlinx.cinterop.ULongVarOf
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

private val lastError = ThreadLocal<String?>()

/** A new error for a `try_*` result. */
internal fun ffiError(code: dittoffi_error_code, description: String): CPointer<dittoffi_error> =
    dittoffi_error(code, description).ptr

/** Records [message] as this thread's last error and returns the legacy [status]. */
internal fun legacyFailure(status: Int, message: String): Int {
    lastError.set(message)
    return status
}

fun dittoffi_error_code(error: CPointer<dittoffi_error>): dittoffi_error_code = error.pointed.code

fun dittoffi_error_description(error: CPointer<dittoffi_error>): CPointer<ByteVar> = cString(error.pointed.description)

/** Errors are garbage collected; freeing one is a no-op. */
fun dittoffi_error_free(error: CPointer<dittoffi_error>) {}

/** The last error a legacy call of this thread reported. */
fun ditto_error_message(): CPointer<ByteVar>? = lastError.get()?.let { cString(it) }

/** The panic handler of each open instance. */
private val panicHandlers = ConcurrentHashMap<Instance, KeptCallback<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>>()

/** Sets the instance's panic handler (null clears it); it is dropped at shutdown. */
fun dittoffi_ditto_set_panic_handler(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>>?,
) {
    val instance = ditto.instance
    val kept = KeptCallback.keep(ctx, retain, release, callback)
    val old = if (kept == null) panicHandlers.remove(instance) else panicHandlers.put(instance, kept)
    if (old == null && kept != null) instance.onShutdown { panicHandlers.remove(instance)?.drop() }
    old?.drop()
}

fun dittoffi_panic_message(panic: CPointer<dittoffi_panic>): CPointer<ByteVarOf<Byte>> = cString(panic.pointed.message)

fun dittoffi_panic_stack_trace(panic: CPointer<dittoffi_panic>): CPointer<ByteVarOf<Byte>> = cString(panic.pointed.stackTrace)

/** Panics: every registered panic handler gets the panic on this thread, then the panic is thrown as an [Error]. */
fun dittoffi_ditto_trigger_test_panic() {
    val error = Error("Test panic triggered through dittoffi_ditto_trigger_test_panic.")
    val panic = dittoffi_panic(error.message!!, error.stackTrace.joinToString("\n") { "\tat $it" }).ptr
    panicHandlers.values.forEach { if (!it.isDropped) it.callback(it.context!!, panic) }
    throw error
}

private val base64Encoder = Base64.getUrlEncoder().withoutPadding()

/** URL-safe base64 without padding. */
fun dittoffi_base64_encode(bytes: CValue<DynamicArray<UByteVar>>, mode: Base64PaddingMode): CPointer<ByteVar> =
    cString(base64Encoder.encodeToString(bytes.toByteArray()))

fun dittoffi_try_base64_decode(s: String, mode: Base64PaddingMode): CValue<dittoffi_result_slice_boxed_uint8> {
    val bytes = runCatching { Base64.getUrlDecoder().decode(s) }.getOrNull()
    return cValue {
        if (bytes == null) error = ffiError(dittoffi_error_code.Base64Invalid, "Not unpadded URL-safe base64: $s") else success = byteSlice(bytes)
    }
}

/** Memory is garbage collected: the free functions below do nothing. */
fun ditto_c_string_free(s: CPointer<ByteVar>?) {}

fun ditto_vec_char_ptr_free(vec: CValue<Vector<CPointerVarOf<CPointer<ByteVar>>>>) {}

fun ditto_vec_slice_boxed_uint8_t_free(vec: CValue<Vector<DynamicArray<UByteVarOf<UByte>>>>) {}

fun ditto_sparse_vec_documents_free(vec: CValue<Vector<CPointerVarOf<CPointer<CDocument>>>>) {}

fun ditto_free_indices(indices: CValue<DynamicArray<ULongVarOf<ULong>>>) {}
