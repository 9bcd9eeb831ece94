/*
 * An old name kept as an alias; it adds nothing to DittoPresenceObserver.
 */
package live.ditto

@Deprecated(
    message = "DittoPeersObserver has been renamed to DittoPresenceObserver",
    replaceWith = ReplaceWith("DittoPresenceObserver")
)
interface DittoPeersObserver : DittoPresenceObserver
