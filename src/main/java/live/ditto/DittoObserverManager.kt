/*
 * Keeps a lock-guarded list of observers, each stored wrapped in a WeakObserver tied to this
 * manager, and passes every authentication status change to each stored entry while holding that
 * same lock.
 */
package live.ditto

import live.ditto.internal.MutexLock

/**
 * Manages observers and notifies them of authentication status changes.
 */

internal class DittoObserverManager {
    private val syncLock = MutexLock()
    private val observers = mutableListOf<Observer>()

    fun addObserver(observer: Observer): Boolean = synchronized(syncLock) {
        observers.add(WeakObserver(observer, this))
    }

    fun deleteObserver(observer: Observer): Boolean = synchronized(syncLock) {
        observers.remove(WeakObserver(observer, this))
    }

    fun notifyObservers(authStatus: DittoAuthenticationStatus) {
        synchronized(syncLock) {
            observers.forEach {
                it.notifyChanged(authStatus)
            }
        }
    }
}
