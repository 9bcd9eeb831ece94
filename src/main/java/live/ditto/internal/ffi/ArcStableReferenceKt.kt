/*
 * Extension functions on a raw C pointer to a StableRef of an ArcStableReference.Owner. They
 * resolve the pointer back to the owner and retain or release its ArcStableReference, so native
 * code can take and drop references. A null receiver throws NullPointerException.
 */
@file:JvmName("ArcStableReferenceKt")

package live.ditto.internal.ffi

import dittoffi.asStableRef
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer

internal fun CPointer<out CPointed>?.arcStableReferenceOwnerRetain() {
    (this ?: throw NullPointerException("Receiver cannot be null."))
        .asStableRef<ArcStableReference.Owner>()
        .get().arcStableReference.retain()
}

internal fun CPointer<out CPointed>?.arcStableReferenceOwnerRetainAndGetPointer(): CPointer<out CPointed> {
    val owner = (this ?: throw NullPointerException("Receiver cannot be null."))
        .asStableRef<ArcStableReference.Owner>().get()
    // Returns the pointer of the ArcStableReference's own StableRef, which need not be the
    // receiver.
    return owner.arcStableReference.retain().asCPointer()
}

internal fun CPointer<out CPointed>?.arcStableReferenceOwnerRelease() {
    (this ?: throw NullPointerException("Receiver cannot be null."))
        .asStableRef<ArcStableReference.Owner>()
        .get().arcStableReference.release()
}
