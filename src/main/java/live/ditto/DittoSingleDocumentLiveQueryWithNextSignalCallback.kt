package live.ditto

/**
 * A callback for registering an observer
 **/
interface DittoSingleDocumentLiveQueryWithNextSignalCallback {
    /**
     * Callback for handling updates to a single document
     */
    fun update(
        document: DittoDocument?,
        event: DittoSingleDocumentLiveQueryEvent,
        nextSignal: DittoSignalNextCallback,
    )
}
