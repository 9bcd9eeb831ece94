/*
 * Wraps a Kotlin lambda as a DittoSignalNextCallback, running it on each signalNext call.
 */
package live.ditto

public class SignalNextCallbackImp(private val innerSignalNext: () -> Unit) :
    DittoSignalNextCallback {
        override fun signalNext() {
            this.innerSignalNext()
        }
    }
