package live.ditto

import dittoffi.AttachmentFileOperation
import dittoffi.CAttachment
import dittoffi.TODONullptr
import dittoffi.ditto_collection
import dittoffi.ditto_error_message
import dittoffi.ditto_get_collection_names
import dittoffi.ditto_new_attachment_from_file
import dittoffi.ditto_queries_hash
import dittoffi.ditto_queries_hash_mnemonic
import dittoffi.ditto_vec_char_ptr_free
import dittoffi.dittoffi_try_exec_statement
import dittoffi.memScoped

import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.util.concurrent.CancellationException

import kotlinx.cinterop.alloc
import kotlinx.cinterop.ptr
import kotlinx.cinterop.readValue
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import live.ditto.internal.MutexLock
import live.ditto.internal.getMethodName
import live.ditto.internal.ffi.DittoHandleWrapper
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.encodeValueAsCBOR

/**
 * The `DittoStore` instance allows us to query and update collections in the Ditto data store.
 */
class DittoStore(ditto: Ditto) {
    /**
     * Held weakly so the store does not keep its Ditto alive. Every access goes through the getter
     * below, which throws FatalError once the instance is gone.
     */
    private val weakDitto = WeakReference(ditto)
    private val ditto: Ditto
        get() =
            weakDitto.get()
                ?: throw DittoError.FatalError(
                    "Failure getting reference to Ditto in DittoStore." + getMethodName(),
                )

    /**
     * Copy-on-write: writers replace the whole set under observersLock, so getObservers hands out
     * a snapshot that later registrations never mutate.
     */
    private var observers: Set<DittoStoreObserver> = setOf<DittoStoreObserver>()
    private val observersLock = MutexLock()

    /**
     * Same copy-on-write scheme as observers, guarded by attachmentFetchersLock.
     */
    private var attachmentFetchers: Set<DittoAttachmentFetcher> = setOf<DittoAttachmentFetcher>()
    private val attachmentFetchersLock = MutexLock()

    // Scope used to run fetch event handlers and to rethrow exceptions from user callbacks; the
    // supervisor job keeps one rethrown exception from cancelling every later handler
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Executes a provided DQL query with arguments.
     *
     * For example, if you are executing a query that inserts a value you might write:
     *
     * ```
     * val dql = """INSERT INTO COLLECTION cars DOCUMENTS (:newCar)"""
     * val args = mapOf("newCar" to mapOf("make" to "Ford", "model" to "Explorer"))
     * val result = ditto.store.execute(dql, args)
     * ```
     *
     * @param query The DQL statement to be executed.
     * @param arguments Arguments to be substituted into the DQL statement.
     *
     * @return A [DittoQueryResult] representing the results of the query.
     */
    @JvmOverloads
    @Throws(DittoError::class, CancellationException::class)
    suspend fun execute(
        query: String,
        arguments: Map<String, Any?>? = mapOf(),
    ): DittoQueryResult {
        // A null arguments map is sent as an empty map, so both encode the same way.
        val arguments = arguments ?: mapOf<String, Any?>()

        // Native memory allocated in this scope, including the CBOR argument array, is freed when
        // the block exits, after the result has been read.
        memScoped {
            val execResult =
                ditto.dittoHandleWrapper.withUnwrapped { dittoHandle ->
                    dittoffi_try_exec_statement(
                        dittoHandle,
                        query,
                        toUnsignedDynamicArrayAllocCValue(
                            encodeValueAsCBOR(arguments, NullableValueMapSerializer),
                        ),
                    )
                }

            return execResult.useContents {
                // A failed statement becomes a thrown DittoError here rather than a result value.
                DqlResponseResult.fromNative(this).getOrThrow()
            }
        }
    }

    /**
     * Executes a DQL query synchronously, blocking the calling thread until it completes.
     *
     * @see [execute]
     */
    @JvmName("execute")
    @JvmOverloads
    @Throws(DittoError::class)
    fun executeBlocking(
        query: String,
        arguments: Map<String, Any?>? = mapOf(),
    ): DittoQueryResult = runBlocking { execute(query, arguments) }

    /**
     * Returns all the current [DittoStoreObserver]s that were registered on the store.
     *
     * Specifically, those that were registered by a call to the `registerObserver` method
     * and have not yet been unregistered.
     */
    fun getObservers(): Set<DittoStoreObserver> = observers

    /**
     * Registers an observer on the store
     *
     * When your application no longer requires the results from your
     * observer, you must explicitly close it to remove it from Ditto.
     *
     * A common pattern to make sure that you close your observer is to close
     * it via [Closeable#close] from an AutoCloseable use() block.
     *
     * However it is valid to keep the observer open for in the lifetime of
     * the application.
     *
     * When the observer is registered, the [changeHandler] lambda will receive the
     * initial query results.
     *
     * @param query The DQL statement to be executed.
     * @param arguments Arguments to be substituted into the DQL statement.
     * @param changeHandler The lambda that receives an updated DittoQueryResult.
     *
     * @return the registered DittoStoreObserver
     */
    @JvmOverloads
    @Throws(DittoError::class)
    fun registerObserver(
        query: String,
        arguments: Map<String, Any?>? = null,
        changeHandler: (DittoQueryResult) -> Unit,
    ): DittoStoreObserver =
        this.registerObserver(query, arguments) { result, signalNext ->
            try {
                changeHandler(result)
            } catch (e: Throwable) {
                DittoLog.e(TAG, "ERROR! The lambda provided to ditto.store.registerObserver threw an exception: ${e.localizedMessage}")
                DittoLog.e(TAG, e.stackTraceToString())
                // Rethrown on coroutineScope rather than here, so the failure surfaces outside the
                // observer callback and the code below still runs.
                coroutineScope.launch { throw e }
            }

            // Called whether or not the handler threw.
            signalNext()
        }

    @Throws(DittoError::class)
    fun registerObserver(
        query: String,
        arguments: Map<String, Any?>? = null,
        changeHandler: (DittoQueryResult, () -> Unit) -> Unit,
    ): DittoStoreObserver {
        // Built before taking the lock. If construction throws, nothing is added to observers.
        val dittoStoreObserver =
            DittoStoreObserver(ditto, query, arguments, changeHandler)

        observersLock.withLock {
            val newSet = observers.toMutableSet()
            newSet.add(dittoStoreObserver)
            observers = newSet.toSet()
        }

        return dittoStoreObserver
    }

    @JvmName("unregisterObserver")
    @Throws(DittoError::class)
    fun unregisterObserver(observer: DittoStoreObserver): Boolean {
        // Only observers created with this store's Ditto can be removed here. Reading ditto also
        // throws if that instance has been collected.
        if (observer.ditto != ditto) {
            throw DittoError.FatalError("Can't remove store observer that does not belong to this `Ditto` instance: $observer")
        }

        val removed =
            observersLock.withLock {
                val newSet = observers.toMutableSet()
                newSet.remove(observer).also { observers = newSet.toSet() }
            }

        // An observer that is not registered, including one already unregistered, gets false and
        // is not closed again.
        if (!removed) {
            return false
        }

        observer.close()
        return true
    }

    /**
     * Return a reference to a collection
     *
     * This command has no effect if the collection already exists.
     *
     * @param name Collection name
     */
    fun collection(name: String): DittoCollection {
        // Resolved once so the collection call and the returned DittoCollection use the same
        // instance, and the weak reference is not read twice.
        val ditto = this.ditto
        // The return value is unused; the call is made only for its effect on the store.
        ditto.dittoHandleWrapper.withUnwrapped { dittoHandle ->
            wrapLMDB { ditto_collection(dittoHandle, name) }
        }

        return DittoCollection(name, ditto.dittoHandleWrapper)
    }

    /**
     * Indexing shorthand, so store["cars"] is the same as collection("cars").
     */
    operator fun get(name: String) = collection(name)

    /**
     * Returns a list of collection names.
     */
    fun collectionNames(): List<String> {
        val collectionNames =
            wrapLMDBResult {
                ditto.dittoHandleWrapper
                    .withUnwrapped { dittoHandle -> ditto_get_collection_names(dittoHandle) }
                    .useContents { Pair(status_code, names.readValue()) }
            }
        // The names are copied into Kotlin strings before the native vector is freed on the next
        // line. Swapping these two lines would read freed memory.
        val collNames = collectionNames.toKString()
        ditto_vec_char_ptr_free(collectionNames)
        return collNames
    }

    /**
     * List collections
     *
     * Returns a [DittoPendingCollectionsOperation] for the collections in the store.
     */
    fun collections(): DittoPendingCollectionsOperation = DittoPendingCollectionsOperation(ditto.dittoHandleWrapper)

    /**
     * Returns a hash of the query dependencies
     *
     * This FFI function allows for computing the hash of the query
     * dependencies outside of an active transaction or observer
     * setup. For example, in the case of a "if-not-exists"
     * pattern (usually executed within a write transaction).
     */
    fun queriesHash(liveQueries: Array<DittoLiveQuery>): BigInteger =
        memScoped {
            // The string arrays built inside withUnwrapped live in this memScoped and are released
            // once the hash is returned.
            wrapLMDBResult {
                ditto.dittoHandleWrapper
                    .withUnwrapped { dittoHandle ->
                        val collectionNames = liveQueries.map { it.getCollectionName() }
                        val queryStatements = liveQueries.map { it.getQuery() }

                        ditto_queries_hash(
                            dittoHandle,
                            this.toDynamicArrayOfStringsAllocCValue(collectionNames),
                            this.toDynamicArrayOfStringsAllocCValue(queryStatements),
                        )
                    }.useContents { Pair(status_code, u64.toBigInteger()) }
            }
        }

    /**
     * Returns the mnemonic hash of the query dependencies for the provided live queries
     *
     * This FFI function allows for computing a mnemonic hash of the query
     * dependencies outside of an active transaction or observer
     * setup. For example, in the case of a "if-not-exists"
     * pattern (usually executed within a write transaction).
     */
    fun queriesHashMnemonic(liveQueries: Array<DittoLiveQuery>): String =
        memScoped {
            wrapLMDBResult {
                ditto.dittoHandleWrapper
                    .withUnwrapped { dittoHandle ->
                        val collectionNames = liveQueries.map { it.getCollectionName() }
                        val queryStatements = liveQueries.map { it.getQuery() }

                        ditto_queries_hash_mnemonic(
                            dittoHandle,
                            this.toDynamicArrayOfStringsAllocCValue(collectionNames),
                            this.toDynamicArrayOfStringsAllocCValue(queryStatements),
                        )
                    }.useContents { Pair(status_code, c_string?.toKString() ?: TODONullptr()) }
            }
        }

    /**
     * Use the block to create write transactions that perform multiple atomic operations within the store.
     * You can read any values from the store from within the block.
     *
     * @param block A closure which is passed a [DittoWriteTransaction]
     * @return a list representing the committed results of the transaction
     *
     * @see write
     */
    fun write(block: (DittoWriteTransaction) -> Unit): List<DittoWriteTransactionResult> =
        ditto.dittoHandleWrapper.withUnwrapped { dittoHandle ->
            commitAndReturn({ writeTxn ->
                DittoWriteTransaction(writeTxn, ditto.dittoHandleWrapper).let {
                    // The block runs inside the write transaction, so every operation it performs
                    // commits or fails together.
                    block(it)
                    // Results are read after the block returns, so they include every operation it
                    // ran. If withUnwrapped yields null, write returns an empty list.
                    WriteTxnResult(it.results)
                }
            }, dittoHandle)
        } ?: emptyList()

    /**
     * Use the block to create write transactions that perform multiple atomic operations within the store.
     * You can read any values from the store from within the block.
     *
     * @param handler a handler which is passed a [DittoWriteTransaction]
     * @return a list representing the committed results of the transaction
     *
     * @see write
     */
    fun write(handler: DittoWriteTransactionHandler) = write { handler.write(it) }

    /**
     * Create a new attachment from a file defined by the given path.
     *
     * Meta data describing the file can also be attached to the attachment.
     * Metadata is stored in a [Map] with [String] keys and values.
     *
     * @param metadata Optional metadata as a [Map].  Default is an empty [Map].
     *
     * @returns A [DittoAttachment] representing the attachment.
     */
    @JvmOverloads
    @Throws(DittoError::class, CancellationException::class)
    suspend fun newAttachment(
        path: String,
        metadata: Map<String, String> = mapOf(),
    ): DittoAttachment = newAttachment(path, AttachmentFileOperation.Copy, metadata)

    /**
     * Create a new attachment from a file defined by the given path.
     *
     * Meta data describing the file can also be attached to the attachment.
     * Metadata is stored in a [Map] with [String] keys and values.
     *
     * @param metadata Optional metadata as a [Map].  Default is an empty [Map].
     *
     * @returns A [DittoAttachment] representing the attachment.
     */
    @JvmName("newAttachment")
    @JvmOverloads
    @Throws(DittoError::class, CancellationException::class)
    fun newAttachmentBlocking(
        path: String,
        metadata: Map<String, String> = mapOf(),
    ): DittoAttachment = runBlocking { newAttachment(path, metadata) }

    /**
     * Create a new attachment from an input stream.
     *
     * The stream is written to a temporary file, which is then moved into Ditto's attachments
     * directory.
     *
     * @param inputStream Input stream for attachment
     * @param metadata Optional metadata as a [Map].  Default is an empty [Map].
     *
     * @returns A [DittoAttachment] representing the attachment.
     */
    @JvmOverloads
    @Throws(DittoError::class, CancellationException::class)
    suspend fun newAttachment(
        inputStream: InputStream,
        metadata: Map<String, String> = mapOf(),
    ): DittoAttachment {
        val tempFile =
            withContext(Dispatchers.IO) {
                // Blocking file I/O runs on Dispatchers.IO. The file gets the "ditto" prefix in
                // the default temporary directory.
                val tempFile =
                    File.createTempFile(
                        "ditto",
                        null,
                        null,
                    )
                // use closes the temp file's output stream; inputStream itself is left open for
                // the caller. A failed copy deletes the temp file.
                runCatching { tempFile.outputStream().use { inputStream.copyTo(it) } }.onFailure { tempFile.delete() }.getOrThrow()
                tempFile
            }

        // Move rather than Copy, because the temp file exists only to feed this attachment. The
        // path overload uses Copy so the caller's own file is left in place; a failed attachment
        // deletes the temp file.
        return runCatching { newAttachment(tempFile.path, AttachmentFileOperation.Move, metadata) }.onFailure { tempFile.delete() }.getOrThrow()
    }

    /**
     * Create a new attachment from an input stream
     *
     * @param inputStream Input stream for attachment
     * @param metadata Optional metadata as a [Map].  Default is an empty [Map].
     *
     * @returns A [DittoAttachment] representing the attachment.
     */
    @JvmName("newAttachment")
    @JvmOverloads
    @Throws(DittoError::class)
    fun newAttachmentBlocking(
        inputStream: InputStream,
        metadata: Map<String, String> = mapOf(),
    ): DittoAttachment = runBlocking { newAttachment(inputStream, metadata) }

    /**
     * Returns all the current [DittoAttachmentFetcher]s that are currently fetching attachments.
     *
     * Specifically, those that were registered by a call to [fetchAttachment]
     * and have not yet been finalized.
     */
    fun getAttachmentFetchers(): Set<DittoAttachmentFetcher> = attachmentFetchers

    /**
     * Fetches an attachment using a [DittoAttachmentToken]
     *
     * @param token A [DittoAttachmentToken] used to fetch the attachment.
     * @param onFetchEvent Completion handler called on every attachment event.
     *
     * @return A [DittoAttachmentFetcher], which can be used to cancel the fetch.
     */
    @Throws(DittoError::class)
    fun fetchAttachment(
        token: DittoAttachmentToken,
        onFetchEvent: (DittoAttachmentFetchEvent) -> Unit,
    ): DittoAttachmentFetcher = fetchAttachment(ditto.dittoHandleWrapper, token, onFetchEvent)

    /**
     * Fetches an Attachment using a [DittoAttachmentFetchEventHandler] that accepts
     * a DittoAttachmentFetchEvent.
     *
     * @param token A [DittoAttachmentToken] used to fetch the attachment.
     * @param fetchEventHandler An [DittoAttachmentFetchEventHandler] to  handle the fetch event.
     *
     * @return A [DittoAttachmentFetcher], which can be used to cancel the fetch.
     */
    @Throws(DittoError::class)
    fun fetchAttachment(
        token: DittoAttachmentToken,
        fetchEventHandler: DittoAttachmentFetchEventHandler,
    ): DittoAttachmentFetcher = fetchAttachment(ditto.dittoHandleWrapper, token) { event -> fetchEventHandler.onFetchEvent(event) }

    /**
     * Fetches an attachment using an attachment token as a [Map].
     *
     * @param tokenMap A [Map<String, Any?>] used to represent the [DittoAttachmentToken] used to fetch the attachment.
     * @param onFetchEvent Completion handler called on every attachment event.
     *
     * @return A [DittoAttachmentFetcher], which can be used to cancel the fetch.
     */
    @Throws(DittoError::class)
    fun fetchAttachment(
        tokenMap: Map<String, Any?>,
        onFetchEvent: (DittoAttachmentFetchEvent) -> Unit,
    ): DittoAttachmentFetcher {
        val token = DittoAttachmentToken.fromMap(tokenMap)
        return fetchAttachment(ditto.dittoHandleWrapper, token, onFetchEvent)
    }

    /**
     * Fetches an Attachment using a [DittoAttachmentFetchEventHandler] that accepts
     * a DittoAttachmentFetchEvent.
     *
     * @param tokenMap A [Map<String, Any?]] used to represent the [DittoAttachmentToken] used to fetch the attachment.
     * @param fetchEventHandler An [DittoAttachmentFetchEventHandler] to  handle the fetch event.
     *
     * @return A [DittoAttachmentFetcher], which can be used to cancel the fetch.
     */
    @Throws(DittoError::class)
    fun fetchAttachment(
        tokenMap: Map<String, Any?>,
        fetchEventHandler: DittoAttachmentFetchEventHandler,
    ): DittoAttachmentFetcher {
        val token = DittoAttachmentToken.fromMap(tokenMap)
        return fetchAttachment(ditto.dittoHandleWrapper, token) { event -> fetchEventHandler.onFetchEvent(event) }
    }

    private fun fetchAttachment(
        dittoHandleWrapper: DittoHandleWrapper,
        token: DittoAttachmentToken,
        onFetchEvent: (DittoAttachmentFetchEvent) -> Unit,
    ): DittoAttachmentFetcher {
        val attachmentFetcher: DittoAttachmentFetcher

        // Held until the fetcher is registered, so that events wait for the registration
        val eventLock = Mutex(true)

        try {
            val fetchEventHandler: (DittoAttachmentFetchEvent) -> Unit = { fetchEvent ->
                coroutineScope.launch {
                    // Only one fetch event handler runs at a time for this fetcher, and a finished
                    // fetcher is finalized after its handler.
                    FetchEventLockedHandler(eventLock, fetchEvent, {
                        try {
                            onFetchEvent(fetchEvent)
                        } catch (e: Throwable) {
                            val message =
                                """ERROR! The lambda provided to ditto.store.fetchAttachment threw an exception: ${e.localizedMessage};
                            |${e.stackTraceToString()}
                                    """.trimMargin()

                            DittoLog.e(TAG, message)
                            // The exception is rethrown in a separate coroutine, so this one
                            // finishes and releases eventLock instead of holding it while the
                            // failure propagates.
                            coroutineScope.launch { throw e }
                        }
                    }, this@DittoStore)()
                }
            }

            // The fetcher keeps only a weak reference to this store, which
            // finalizeAttachmentFetcher checks later.
            attachmentFetcher = DittoAttachmentFetcher(dittoHandleWrapper, token, WeakReference(this), fetchEventHandler)

            attachmentFetchersLock.withLock {
                val newSet = attachmentFetchers.toMutableSet()
                newSet.add(attachmentFetcher)
                attachmentFetchers = newSet
            }
        } finally {
            eventLock.unlock()
        }

        return attachmentFetcher
    }

    private fun newAttachment(
        path: String,
        fileOperation: AttachmentFileOperation,
        metadata: Map<String, String> = mapOf(),
    ): DittoAttachment =
        memScoped {
            // att is freed when memScoped exits, so its fields are copied into the DittoAttachment
            // before returning.
            val att = alloc<CAttachment>()

            System.out.println("New attachment file: $path")
            val result = ditto.dittoHandleWrapper.withUnwrapped { ditto_new_attachment_from_file(it, path, fileOperation, att.ptr) }

            val attachment =
                when (result) {
                    // Status 0 is the only success; 2 and 3 map to specific errors. Any other code
                    // takes its text from ditto_error_message.
                    0U -> {
                        DittoAttachment(
                            idBytes = att.id.toUByteArray(),
                            len = att.len,
                            metadata = metadata,
                            attachmentHandle = att.handle,
                            dittoHandleWrapper = ditto.dittoHandleWrapper,
                        )
                    }
                    2U -> throw DittoError.StoreError(DittoError.StoreErrorReason.FailedToCreateAttachment("Failed to create attachment."))
                    3U ->
                        throw DittoError.StoreError(
                            DittoError.StoreErrorReason.AttachmentFilePermissionDenied("Attachment file permission denied."),
                        )
                    else ->
                        throw DittoError.StoreError(
                            DittoError.StoreErrorReason.FailedToCreateAttachment(
                                "Failed to create attachment: ${ditto_error_message()?.toKString()}.",
                            ),
                        )
                }
            return@memScoped attachment
        }

    internal fun finalizeAttachmentFetcher(
        fetcher: DittoAttachmentFetcher,
        needsClose: Boolean = true,
    ): Boolean {
        // A fetcher whose store reference is already cleared, or whose store was collected, is
        // treated as not registered.
        val store: DittoStore = fetcher.store.get() ?: return false

        // A fetcher registered with a different store is rejected rather than silently ignored.
        if (store != this) {
            throw DittoError.FatalError("Can't finalize attachment fetcher that does not belong to this store: $fetcher")
        }

        var removed = false

        attachmentFetchersLock.withLock {
            if (attachmentFetchers.contains(fetcher)) {
                val newFetchers = attachmentFetchers.toMutableSet()
                removed = newFetchers.remove(fetcher)
                attachmentFetchers = newFetchers

                // The back-reference is cleared only when this store actually held the fetcher. A
                // second finalize call then returns false at the weak-reference check instead of
                // removing or closing it twice.
                fetcher.store.clear()
            }
        }

        // close runs outside the lock and only after a real removal. With needsClose false the
        // fetcher is deregistered but not closed.
        if (removed && needsClose) {
            fetcher.close()
        }

        return removed
    }

    companion object {
        const val TAG = "DittoStore"
    }
}
