package live.ditto

import dittoffi.TransportCondition

/**
 * Represents various conditions that can affect the current transport behavior.
 */
enum class DittoTransportCondition(private val rustCondition: TransportCondition) {
    /**
     * Unknown condition.
     */
    Unknown(TransportCondition.Unknown),
    /**
     * Transport condition is Ok.
     */
    Ok(TransportCondition.Ok),
    /** Generic failure */
    GenericFailure(TransportCondition.GenericFailure),
    /**
     * App is in background.
     */
    AppInBackground(TransportCondition.AppInBackground),
    /** mDNS failure */
    MdnsFailure(TransportCondition.MdnsFailure),
    /** Failure to start TCP listener */
    TcpListenFailure(TransportCondition.TcpListenFailure),
    /** No BLE Central permission */
    NoBleCentralPermission(TransportCondition.NoBleCentralPermission),
    /** No BLE Peripheral permission */
    NoBlePeripheralPermission(TransportCondition.NoBlePeripheralPermission),
    /** Cannot establish connection to remote peer */
    CannotEstablishConnection(TransportCondition.CannotEstablishConnection),
    /** BLE disabled */
    BleDisabled(TransportCondition.BleDisabled),
    /** No BLE hardware */
    NoBleHardware(TransportCondition.NoBleHardware),
    /** Wi-Fi disabled */
    WifiDisabled(TransportCondition.WifiDisabled),
    /** Temporary unavailability */
    TemporarilyUnavailable(TransportCondition.TemporarilyUnavailable);

    /**
     * Returns the TransportCondition this constant wraps, the reverse of fromTransportCondition.
     */
    fun getRustCondition(): TransportCondition {
        return rustCondition
    }

    /**
     * A textual description of the transport condition
     *
     * @return the human-readable description of the transport condition
     */
    fun description(): String {
        // Each text equals the constant's name; the when is exhaustive, so a new constant will not
        // compile until it gets a description.
        return when (this) {
            Unknown -> "Unknown"
            Ok -> "Ok"
            GenericFailure -> "GenericFailure"
            AppInBackground -> "AppInBackground"
            MdnsFailure -> "MdnsFailure"
            TcpListenFailure -> "TcpListenFailure"
            NoBleCentralPermission -> "NoBleCentralPermission"
            NoBlePeripheralPermission -> "NoBlePeripheralPermission"
            CannotEstablishConnection -> "CannotEstablishConnection"
            BleDisabled -> "BleDisabled"
            NoBleHardware -> "NoBleHardware"
            WifiDisabled -> "WifiDisabled"
            TemporarilyUnavailable -> "TemporarilyUnavailable"
        }
    }


    companion object {
        /**
         * Built once from every constant, keyed by the TransportCondition it wraps; each constant
         * wraps a distinct value, so no key collides.
         */
        private val map = values().associateBy(
            DittoTransportCondition::rustCondition)
        fun fromTransportCondition(rustCondition: TransportCondition): DittoTransportCondition {
            // A TransportCondition that no constant wraps maps to Unknown instead of throwing.
            return map[rustCondition] ?: Unknown
        }
    }
}
