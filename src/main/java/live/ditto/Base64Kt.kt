/*
 * Base64 encoding and decoding of unsigned bytes through the native library, both always using the
 * unpadded mode.
 */
@file:JvmName("Base64Kt")

package live.ditto

import dittoffi.Base64PaddingMode
import dittoffi.TODONullptr
import dittoffi.dittoffi_base64_encode
import dittoffi.dittoffi_try_base64_decode
import dittoffi.memScoped
import dittoffi.toUByteArrayOrNull

import kotlinx.cinterop.toKString

@OptIn(ExperimentalUnsignedTypes::class)
public fun base64Encode(
    bytes: UByteArray,
): String {
    // The native copy of the input lives only inside this scope, and toKString copies the encoded
    // result out before the scope ends.
    return memScoped {
        dittoffi_base64_encode(
            bytes.toDynamicArrayAllocCValue(),
            mode = Base64PaddingMode.Unpadded,
        ).toKString()
    }
}


@OptIn(ExperimentalUnsignedTypes::class)
public fun base64Decode(
    string: String,
): UByteArray {
    val result = dittoffi_try_base64_decode(
        s = string,
        mode = Base64PaddingMode.Unpadded,
    )
    return result.toUByteArrayOrNull() ?: TODONullptr()
}
