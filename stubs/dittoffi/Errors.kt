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
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr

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

fun dittoffi_ditto_set_panic_handler(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>>?,
): Unit = throw NotImplementedError("issue [C]")

fun dittoffi_panic_message(panic: CPointer<dittoffi_panic>): CPointer<ByteVarOf<Byte>> = throw NotImplementedError("issue [C]")

fun dittoffi_panic_stack_trace(panic: CPointer<dittoffi_panic>): CPointer<ByteVarOf<Byte>> = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_trigger_test_panic(): Unit = throw NotImplementedError("issue [C]")

fun dittoffi_base64_encode(bytes: CValue<DynamicArray<UByteVar>>, mode: Base64PaddingMode): CPointer<ByteVar> =
    throw NotImplementedError("issue [C]")

fun dittoffi_try_base64_decode(s: String, mode: Base64PaddingMode): CValue<dittoffi_result_slice_boxed_uint8> =
    throw NotImplementedError("issue [C]")

fun ditto_c_string_free(s: CPointer<ByteVar>?): Unit = throw NotImplementedError("issue [C]")

fun ditto_vec_char_ptr_free(vec: CValue<Vector<CPointerVarOf<CPointer<ByteVar>>>>): Unit = throw NotImplementedError("issue [C]")

fun ditto_vec_slice_boxed_uint8_t_free(vec: CValue<Vector<DynamicArray<UByteVarOf<UByte>>>>): Unit =
    throw NotImplementedError("issue [C]")

fun ditto_sparse_vec_documents_free(vec: CValue<Vector<CPointerVarOf<CPointer<CDocument>>>>): Unit =
    throw NotImplementedError("issue [C]")

fun ditto_free_indices(indices: CValue<DynamicArray<ULongVarOf<ULong>>>): Unit = throw NotImplementedError("issue [C]")
