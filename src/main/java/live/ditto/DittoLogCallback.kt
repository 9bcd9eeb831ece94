package live.ditto

/**
 * Receives each Ditto log line; set it with [DittoLogger.setCustomLogCallback].
 */
interface DittoLogCallback {
    /** Called with the [level] and text of one log line. */
    fun log(level: DittoLogLevel, message: String)
}
