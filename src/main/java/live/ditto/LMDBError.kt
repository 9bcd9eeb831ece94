package live.ditto

/**
 * The message is the formatted return code followed by the formatted error message.
 */
data class LMDBError(val returnCode: Int) : Throwable() {
    override val localizedMessage: String
        get() = "${getFormattedLMDBErrorCode(returnCode)}${getFormattedErrorMessage()}"
}
