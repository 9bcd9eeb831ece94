/*
 * Deprecated callback interface whose update method receives a list of remote peers.
 */
package live.ditto

@Deprecated(
    message = "DittoPeersObserverV1Callback has been replaced with DittoPresenceObserverCallback",
    replaceWith = ReplaceWith(
        expression = "DittoPresenceObserverCallback",
    ),
)
interface DittoPeersObserverV1Callback {
    fun update(
        peers: List<DittoRemotePeer>
    )
}
