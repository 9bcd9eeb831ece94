/*
 * Helpers that turn an LMDB return code and the native layer's last error message into text for
 * error reports.
 */
package live.ditto

import dittoffi.ditto_error_message

import kotlinx.cinterop.toKString

fun getFormattedLMDBErrorCode(returnCode: Int): String {
    val errCode = LMDBErrorCode.fromInt(returnCode)
    val errCodeString = "Error code: $returnCode"

    return if (errCode == null) {
        errCodeString
    } else {
        "$errCodeString ($errCode)"
    }
}

fun getErrorMessage(): String? = ditto_error_message()?.toKString()

fun getFormattedErrorMessage(): String {
    val errMsg = getErrorMessage()
    // With no native message this yields an empty string, so callers can append the result
    // unconditionally.
    return if (errMsg == null) {
        ""
    } else {
        ". Error message: $errMsg"
    }
}
