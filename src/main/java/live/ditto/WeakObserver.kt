package live.ditto

import java.lang.ref.WeakReference

/**
 * A wrapper around a [live.ditto.Observer] to keep a registered observer weakly referenced.
 *
 * @param observer the observer we wish to weakly reference.
 *
 * @param manager the [DittoObserverManager]
 */
internal class WeakObserver(observer: Observer, private val manager: DittoObserverManager)
    : Observer {

    /**
     * Only a weak reference is held, so being registered does not keep the observer alive.
     */
    private val weakObserver: WeakReference<Observer> = WeakReference(observer)

    override fun notifyChanged(authStatus: DittoAuthenticationStatus) {
        // attempt to get hold of notified observer and send message, if dead, purge from observers.
        val storedValue = weakObserver.get()
        if (storedValue != null) {
            storedValue.notifyChanged(authStatus)
        } else {
            // Once the observer has been collected, the status is dropped and this wrapper removes
            // itself from the manager.
            manager.deleteObserver(this)
        }
    }

    /**
     * Compares obj by [weakObserver] and [manager]
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        val that = other as? WeakObserver ?: return false
        // This compares the current referents, so two wrappers whose observers were both collected
        // are equal when they share a manager.
        if (this.weakObserver.get() != that.weakObserver.get()) {
            return false
        }
        if (this.manager != that.manager) {
            return false
        }

        return true
    }

    /**
     * The hash code for the object, from the current referent as [equals] compares it
     */
    override fun hashCode(): Int {
        var result = weakObserver.get().hashCode()
        result = 31 * result + manager.hashCode()
        return result
    }
}
