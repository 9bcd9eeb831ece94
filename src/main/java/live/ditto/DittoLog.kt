package live.ditto

/**
 * Writes messages to the Ditto log, through the process-wide [logDecorator].
 */
object DittoLog {
    internal var logDecorator: DittoLogDecorator = DefaultLogDecorator

    /** Logs [message] at debug level. */
    fun d(tag: String, message: String) = logDecorator.log(DittoLogLevel.DEBUG, tag, message, null)

    /** Logs [message] at info level. */
    fun i(tag: String, message: String) = logDecorator.log(DittoLogLevel.INFO, tag, message, null)

    /** Logs [message] at warning level. */
    fun w(tag: String, message: String) = logDecorator.log(DittoLogLevel.WARNING, tag, message, null)

    /** Logs [message] at error level, with the error [e] if there is one. */
    fun e(tag: String, message: String, e: Throwable? = null) = logDecorator.log(DittoLogLevel.ERROR, tag, message, e)
}
