/*
 * Callback interface that receives a DittoPresenceGraph through its single update method.
 */
package live.ditto

interface DittoPresenceObserverCallback {
    fun update(peers: DittoPresenceGraph)
}
