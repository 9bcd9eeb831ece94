package live.ditto

/**
 * observe changes to the peers list and the current peer
 *
 * note, this is a legacy class, `DittoPeersObserver` is deprecated and will eventually be replaced by `DittoPresenceObserver`
 */
@Deprecated(
    message = "DittoPeersObserverV2 has been replaced with DittoPresenceObserver",
    replaceWith = ReplaceWith(
        expression = "DittoPresenceObserver",
    ),
)
/**
 * Like DittoPeersObserverV1, but the handler receives a String instead of a list of peers.
 */
class DittoPeersObserverV2
internal constructor(
    /**
     * method that the application wants called for every peer change, internal so that
     * it can be called by a callback registration
     */
    internal val handler: (String) -> Unit,
    private val manager: PresenceManagerV2,
) : DittoPeersObserver {
    // Unregisters the observer if it becomes unreachable without close; after an explicit close
    // this calls removeObserver a second time.
    protected fun finalize() {
        this.close()
    }

    override fun close() {
        manager.removeObserver(this)
    }
}
