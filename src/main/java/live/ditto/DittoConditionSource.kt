/*
 * Pairs each condition source with its dittoffi ConditionSource, offers a reverse lookup built
 * from all cases, and gives each case a display label.
 */
package live.ditto

import dittoffi.ConditionSource

enum class DittoConditionSource(val rustSource: ConditionSource) {
    Bluetooth(ConditionSource.Bluetooth),
    Tcp(ConditionSource.Tcp),
    Awdl(ConditionSource.Awdl),
    Mdns(ConditionSource.Mdns);

    companion object {
        private val map = values().associateBy(DittoConditionSource::rustSource)
        /**
         * Returns null for a ConditionSource that no case here wraps.
         */
        fun fromConditionSource(rustSource: ConditionSource) = map[rustSource]
    }

    fun description(): String = when (this) {
        Bluetooth -> "Bluetooth"
        Tcp -> "TCP"
        Awdl -> "AWDL"
        Mdns -> "mDNS"
    }
}
