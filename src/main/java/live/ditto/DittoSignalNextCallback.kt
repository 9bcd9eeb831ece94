package live.ditto

/**
 * A callback that signals that the client is done processing an event from ``DittoLiveQuery`` or ``DittoLiveQueryEvent``
 */
interface DittoSignalNextCallback {
    /**
     * Signal to Ditto that processing is done on an event from ``DittoLiveQuery`` or ``DittoLiveQueryEvent``
     */
    fun signalNext()
}
