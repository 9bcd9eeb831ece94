/*
 * Wraps a live query. The constructor encodes the arguments as CBOR and starts an
 * InternalStoreObserver, and a weak reference to Ditto lets the observer be checked and closed
 * without keeping Ditto alive. Closing stops the internal observer first, then removes this
 * observer from the store's registry.
 */
package live.ditto

import dittoffi.LiveQueryAvailability
import java.io.Closeable
import java.lang.ref.WeakReference
import live.ditto.internal.getMethodName
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.encodeValueAsCBOR

/**
 * A `DittoStoreObserver` is an object that has subscribed to changes in some data in a Ditto
 * database collection and will have an event handler called with changes that match the query until
 * it has been #close()d.
 */
@Suppress("KDocMissingDocumentation")
public class DittoStoreObserver internal constructor(
    ditto: Ditto,
    queryString: String,
    queryArguments: Map<String, Any?>? = null,
    eventHandlerWithNextSignal: (DittoQueryResult, signalNext: () -> Unit) -> Unit,
) : Closeable {

    @JvmField
    public val queryString: String

    @JvmField
    public val queryArguments: Map<String, Any?>?

    private val weakDitto = WeakReference(ditto)

    public val isClosed: Boolean
        get() {
            // Reports closed when Ditto has been collected, when the store or its observer list is
            // null, or when the list no longer holds this observer. The != false turns each null
            // result into true.
            return weakDitto.get()?.store?.getObservers()?.contains(this)?.not() != false
        }

    internal val ditto: Ditto
        @Throws(DittoError.FatalError::class)
        get() = weakDitto.get() ?: throw DittoError.FatalError(
            "Failure getting reference to Ditto in DittoStoreObserver.${getMethodName()}"
        )

    private var internalStoreObserver: InternalStoreObserver

    init {
        this.queryString = queryString
        this.queryArguments = queryArguments

        // Null arguments stay null. A map that fails to encode raises StoreError with
        // QueryArgumentsInvalid before any internal observer is created.
        val arguments = queryArguments?.let {
            encodeValueAsCBOR(queryArguments, NullableValueMapSerializer)
                ?: throw DittoError.StoreError(
                    DittoError.StoreErrorReason.QueryArgumentsInvalid
                )
        }

        // The handler receives a signalNext callback alongside each result, which pairs with the
        // WhenSignalled availability passed here.
        this.internalStoreObserver =
            InternalStoreObserver(
                query = this.queryString,
                queryArgs = arguments,
                availability = LiveQueryAvailability.WhenSignalled,
                dittoHandleWrapper = ditto.dittoHandleWrapper,
                storeObserverHandler = eventHandlerWithNextSignal,
            )
    }

    private val store: DittoStore
        @Throws(DittoError.FatalError::class)
        get() = ditto.store

    /**
     * The internal observer stops first. If Ditto has been collected by then, reading store throws
     * FatalError and the observer is not unregistered.
     */
    override fun close() {
        internalStoreObserver.close()
        this.store.unregisterObserver(this)
    }

    internal companion object {
        private const val TAG = "DittoStoreObserver"
    }
}
