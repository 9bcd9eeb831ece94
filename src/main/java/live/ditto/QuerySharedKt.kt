package live.ditto

import dittoffi.DynamicArray
import dittoffi.Vector
import dittoffi.ditto_vec_slice_boxed_uint8_t_free
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVarOf
import kotlinx.cinterop.memScoped
import kotlinx.cinterop.placeTo
import kotlinx.cinterop.plus
import kotlinx.cinterop.pointed
import kotlinx.cinterop.readBytes
import live.ditto.serialization.NullableValueMapSerializer
import live.ditto.serialization.encodeValueAsCBOR

internal fun docIDsFromVecIDSlices(doc_ids_vec: CValue<Vector<DynamicArray<UByteVarOf<UByte>>>>): List<DittoDocumentId> {
    // copy each ID byte slice out of the native vector
    val docIds = memScoped {
        val wrappedVec = doc_ids_vec.placeTo(this)
        val vec = wrappedVec.pointed!!

        val ids = ArrayList<DittoDocumentId>()
        val array = vec.array!!
        // An empty vector gives the empty range 0..-1, so no slice is read.
        for (index in 0..vec.size-1) {
            val slicePtr = array.plus(index)

            val slice = slicePtr!!.pointed

            // readBytes copies the bytes, so each ID stays valid after the native vector is freed.
            val id = DittoDocumentId(slice.array!!.readBytes(slice.size))

            ids.add(id)
        }

        // Zero the capacity before the native vector is freed below
        vec.capacity = 0

        ids
    }

    // The IDs are now copied to the Kotlin heap, so the native vector can be freed
    ditto_vec_slice_boxed_uint8_t_free(doc_ids_vec)

    return docIds
}

/**
 * Null arguments stay null rather than being encoded as an empty map.
 */
internal fun queryArgsBytesFromArgs(queryArgs: Map<String, Any?>?): ByteArray? =
    queryArgs?.let { encodeValueAsCBOR(it, NullableValueMapSerializer) }
