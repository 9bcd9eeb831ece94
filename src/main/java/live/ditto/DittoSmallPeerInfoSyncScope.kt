/*
 * Wraps the native sync-scope enum in a public Kotlin enum. Each constant carries its native
 * counterpart in nativeValue for writes, and fromValue maps native values back on reads.
 */
package live.ditto

import dittoffi.DittoSmallPeerInfoSyncScope as CDittoSmallPeerInfoSyncScope

/**
 * The sync scope for Small Peer Info
 */
public enum class DittoSmallPeerInfoSyncScope(
    public val nativeValue: CDittoSmallPeerInfoSyncScope
) {
    BigPeerOnly(CDittoSmallPeerInfoSyncScope.BigPeerOnly),
    LocalPeerOnly(CDittoSmallPeerInfoSyncScope.LocalPeerOnly)
    ;

    internal companion object {
        /**
         * Any native value outside the two mapped scopes fails with IllegalStateException.
         */
        fun fromValue(scope: CDittoSmallPeerInfoSyncScope): DittoSmallPeerInfoSyncScope =
            when (scope) {
                CDittoSmallPeerInfoSyncScope.BigPeerOnly -> BigPeerOnly
                CDittoSmallPeerInfoSyncScope.LocalPeerOnly -> LocalPeerOnly
                else -> error("Unknown CDittoSmallPeerInfoSyncScope value $scope!")
            }
    }
}
