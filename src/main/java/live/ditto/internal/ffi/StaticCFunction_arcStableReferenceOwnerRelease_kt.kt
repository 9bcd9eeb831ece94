package live.ditto.internal.ffi

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

/**
 * C-callable pointer that drops one count of the owner's reference; it captures no state.
 */
val arcStableReferenceOwnerRelease_cptr = staticCFunction(
    ::native_arcStableReferenceOwnerRelease
)

private fun native_arcStableReferenceOwnerRelease(
    pointer: CPointer<out CPointed>
) {
    pointer.arcStableReferenceOwnerRelease()
}
