package live.ditto

/**
 * Writes one log line, adding whatever the implementation needs to the message.
 */
internal interface DittoLogDecorator {
    fun log(logLevel: DittoLogLevel, tag: String, message: String, error: Throwable?)
}
