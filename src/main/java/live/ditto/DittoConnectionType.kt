package live.ditto

/**
 * The connection type used when communicating with a peer.
 */
enum class DittoConnectionType {
    /**
     * Each case maps one-to-one onto dittoffi_connection_type; a new case needs both mappings
     * updated.
     */
    Bluetooth,
    AccessPoint,
    P2PWiFi,
    WebSocket
}
