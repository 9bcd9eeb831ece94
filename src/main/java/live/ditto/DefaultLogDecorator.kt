/*
 * Sends each message to the native logger as "tag: message.", adding a period only when one is
 * missing; the error argument is ignored.
 */
package live.ditto

import dittoffi.ditto_log

internal object DefaultLogDecorator : DittoLogDecorator {
    override fun log(logLevel: DittoLogLevel, tag: String, message: String, error: Throwable?) {
        val msg = if (message.endsWith(".")) message else "$message."
        ditto_log(logLevel.toCLogLevel(), "$tag: $msg")
    }
}
