/*
 * Gives native code a C function pointer; each call forwards the received pointer to the
 * retain-and-get-pointer extension and returns its result.
 */
package live.ditto.internal.ffi

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

val arcStableReferenceOwnerRetainAndGetPointer_cptr = staticCFunction(
    ::native_arcStableReferenceOwnerRetainAndGetPointer
)

/**
 * staticCFunction accepts only non-capturing references, so the wrapper is a plain top-level
 * function.
 */
private fun native_arcStableReferenceOwnerRetainAndGetPointer(
    pointer: CPointer<out CPointed>
): CPointer<out CPointed> {
    return pointer.arcStableReferenceOwnerRetainAndGetPointer()
}
