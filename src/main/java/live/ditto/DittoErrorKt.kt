package live.ditto

import dittoffi.TODONullptr
import dittoffi.jvm.dittoffi_error
import kotlinx.cinterop.CPointer

/**
 * Throws the [DittoError] built from this FFI error, if there is one.
 */
@Throws(DittoError::class)
internal fun CPointer<dittoffi_error>?.throwIfError() {
    // A null pointer means success. Any non-null error is turned into a DittoError and thrown.
    if (this != null) {
        throw DittoError.fromFfi(this)
    }
}

internal val Throwable.localizedMessage: String
    get() = message ?: TODONullptr()
