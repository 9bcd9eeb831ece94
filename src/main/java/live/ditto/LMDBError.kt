/*
 * Throwable that carries a raw LMDB return code and a formatted message.
 */
package live.ditto

data class LMDBError(val returnCode: Int) : Throwable() {
    override fun getLocalizedMessage(): String =
        "${getFormattedLMDBErrorCode(returnCode)}${getFormattedErrorMessage()}"
}
