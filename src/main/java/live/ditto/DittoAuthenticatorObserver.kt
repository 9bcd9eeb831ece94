/*
 * Wraps a status lambda as an observer that observeStatus registers with a DittoObserverManager;
 * notifyChanged passes each status to the lambda, and close, called directly or at finalization,
 * removes it from that manager.
 */
package live.ditto

import java.io.Closeable

internal class DittoAuthenticatorObserver(
    private var manager: DittoObserverManager,
    var callback: (DittoAuthenticationStatus) -> Unit
) : Observer, Closeable {

    override fun notifyChanged(authStatus: DittoAuthenticationStatus) {
        callback(authStatus)
    }

    override fun close() {
        manager.deleteObserver(this)
    }

    protected fun finalize() {
        close()
    }

    /**
     * Two wrappers of the same lambda on the same manager count as equal, which matters if the
     * manager removes by equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (this::class != other?.let { it::class }) return false

        other as DittoAuthenticatorObserver

        if (manager != other.manager) return false
        if (callback != other.callback) return false

        return true
    }

    override fun hashCode(): Int {
        var result = manager.hashCode()
        result = 31 * result + callback.hashCode()
        return result
    }
}
