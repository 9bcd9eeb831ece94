package live.ditto

/**
 * observe changes to the peers list and the current peer.
 *
 * note, this is a legacy class, `DittoPeersObserver` is deprecated and will eventually be replaced by `DittoPresenceObserver`
 */
@Deprecated(
    message = "DittoPeersObserverV1 has been replaced with DittoPresenceObserver",
    replaceWith = ReplaceWith(
        expression = "DittoPresenceObserver",
    ),
)
/**
 * Unregisters itself from the PresenceManagerV1 on close, or when finalized if close was never
 * called.
 */
class DittoPeersObserverV1
internal constructor(
    /**
     * method that the application wants called for every peer change, internal so that
     * it can be called by a callback registration
     */
    internal val handler: (List<DittoRemotePeer>) -> Unit,
    private val managerV1: PresenceManagerV1,
) : DittoPeersObserver {
    // Unregisters the observer if it becomes unreachable without close; after an explicit close
    // this calls removeObserver a second time.
    protected fun finalize() {
        this.close()
    }

    override fun close() {
        managerV1.removeObserver(this)
    }
}
