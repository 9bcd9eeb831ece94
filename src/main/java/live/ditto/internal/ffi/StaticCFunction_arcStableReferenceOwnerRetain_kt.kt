/*
 * Gives native code a C function pointer whose calls forward the received pointer to the retain
 * extension, returning nothing.
 */
package live.ditto.internal.ffi

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

val arcStableReferenceOwnerRetain_cptr = staticCFunction(
    ::native_arcStableReferenceOwnerRetain
)

private fun native_arcStableReferenceOwnerRetain(
    pointer: CPointer<out CPointed>
) {
    pointer.arcStableReferenceOwnerRetain()
}
