package live.ditto

/**
 * Collections event dispatch method with an additional callback
 */
interface DittoCollectionsWithNextSignalCallback {
    /**
     * Each event is delivered together with its own signalNext callback.
     */
    fun update(event: DittoCollectionsEvent, signalNext: DittoSignalNextCallback)
}
