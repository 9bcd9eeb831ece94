package live.ditto

import dittoffi.CLogLevel

/** Globally set the log level of Ditto.  */
enum class DittoLogLevel(val value: Int) {
    /** Show logs that are errors only */
    ERROR(1),

    /** Show logs that are warnings or above  */
    WARNING(2),

    /** Show logs that are information or above  */
    INFO(3),

    /** Show logs that are debug or above */
    DEBUG(4),

    /** Show all logs including excessively noisy ones */
   VERBOSE(5);

    /**
     * The when covers all five constants, so adding one means updating both this and
     * fromCLogLevel.
     */
    fun toCLogLevel(): CLogLevel = when (this) {
        ERROR -> CLogLevel.Error
        WARNING -> CLogLevel.Warning
        INFO -> CLogLevel.Info
        DEBUG -> CLogLevel.Debug
        VERBOSE -> CLogLevel.Verbose
    }

    companion object {
        @JvmStatic
        fun fromCLogLevel(cLogLevel: CLogLevel): DittoLogLevel = when (cLogLevel) {
             CLogLevel.Error -> DittoLogLevel.ERROR
            CLogLevel.Warning -> DittoLogLevel.WARNING
            CLogLevel.Info -> DittoLogLevel.INFO
            CLogLevel.Debug -> DittoLogLevel.DEBUG
            CLogLevel.Verbose -> DittoLogLevel.VERBOSE
            else -> throw IllegalArgumentException("Not a `CLogLevel_t`!")
        }
    }
}
