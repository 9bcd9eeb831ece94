/*
 * Turns documents from the collections listing into DittoCollection values and collection events,
 * with collectionsFromDocs reused for both current and old documents.
 */
@file:JvmName("DittoPendingCollectionsOperationKt")

package live.ditto

import live.ditto.internal.ffi.DittoHandleWrapper

/**
 * mapNotNull skips any document whose name is missing or not a string, so three documents with one
 * unnamed give two collections.
 */
internal fun collectionsFromDocs(
    docs: List<DittoDocument>,
    dittoHandleWrapper: DittoHandleWrapper,
): List<DittoCollection> =
    docs.mapNotNull { doc ->
        doc.get("name").string?.let { collName ->
            DittoCollection(
                name = collName,
                dittoHandleWrapper = dittoHandleWrapper,
            )
        }
    }

/**
 * An initial event has no earlier state, so old collections and every change list are empty, while
 * an update copies the change lists unchanged.
 */
internal fun collectionsEventFromDocsAndEvent(
    docs: List<DittoDocument>,
    event: DittoLiveQueryEvent,
    dittoHandleWrapper: DittoHandleWrapper,
) = when (event) {
    is DittoLiveQueryEvent.Initial ->
        DittoCollectionsEvent(
            isInitial = true,
            collections = collectionsFromDocs(docs, dittoHandleWrapper),
            oldCollections = listOf(),
            insertions = listOf(),
            deletions = listOf(),
            updates = listOf(),
            moves = listOf(),
        )

    is DittoLiveQueryEvent.Update ->
        DittoCollectionsEvent(
            isInitial = false,
            collections = collectionsFromDocs(docs, dittoHandleWrapper),
            oldCollections = collectionsFromDocs(event.oldDocuments, dittoHandleWrapper),
            insertions = event.insertions,
            deletions = event.deletions,
            updates = event.updates,
            moves = event.moves,
        )
}
