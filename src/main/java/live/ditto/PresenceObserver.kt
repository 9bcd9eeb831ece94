package live.ditto

/**
 * High-level interface for observing the Presence Graph API
 */
class PresenceObserver internal constructor(
    internal val handler: (DittoPresenceGraph) -> Unit,
    private val presence: Presence
) : DittoPresenceObserver {

    /**
     * Stops observing this presence graph
     */
    override fun close() {
        presence.removeObserver(this)
    }

    /**
     * Removes the observer from presence if it is collected without being closed.
     */
    protected fun finalize() {
        close()
    }

}
