/*
 * Deprecated callback interface whose update method receives peer information as one JSON string.
 */
package live.ditto

@Deprecated(
    message = "DittoPeersObserverV2Callback has been replaced with DittoPresenceObserverCallback",
    replaceWith = ReplaceWith(
        expression = "DittoPresenceObserverCallback",
    ),
)
interface DittoPeersObserverV2Callback {
    fun update(
        json: String
    )
}
