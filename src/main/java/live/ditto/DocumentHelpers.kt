/*
 * Turns native document handles from the FFI layer into Kotlin values. It decodes a document's
 * CBOR payload, wraps each pointer of a native document vector in a DittoDocument and frees that
 * vector afterwards, and computes a hash or mnemonic over a list of documents. The consuming
 * helpers free the vector in a finally block, so it is released even when wrapping throws. Callers
 * must not use or free that vector again. The hash functions build a native array inside memScoped
 * and pass a status code with the result to wrapLMDBResult.
 */
package live.ditto

import dittoffi.CPointerVarOf
import dittoffi.Vector
import dittoffi.ditto_documents_hash
import dittoffi.ditto_documents_hash_mnemonic
import dittoffi.ditto_document_cbor
import dittoffi.ditto_sparse_vec_documents_free
import dittoffi.TODONullptr
import dittoffi.jvm.CDocument
import dittoffi.mapToPointers
import dittoffi.memScoped
import java.math.BigInteger
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.readValue
import kotlinx.cinterop.toKString
import kotlinx.cinterop.useContents
import kotlinx.cinterop.readBytes
import kotlinx.serialization.DeserializationStrategy
import live.ditto.serialization.decodeValueFromCBOR

@OptIn(ExperimentalForeignApi::class)
internal inline fun <T> decodeEntireDocument(
    docPtr: CPointer<CDocument>,
    deserializer: DeserializationStrategy<T>
): T {
    val cbor = ditto_document_cbor(docPtr)
    // The size bytes of the native buffer are copied into a Kotlin ByteArray while the struct is
    // still in scope, and decoding then works only on that copy.
    val cborBytes = cbor.useContents { array.readBytes(size)}
    return  decodeValueFromCBOR(cborBytes, deserializer)
}

/**
 * Convenience function to free `that` [Vector] after it's been used.
 */
@OptIn(ExperimentalForeignApi::class)
internal fun Vector<CPointerVarOf<CPointer<CDocument>>>.documentsFromConsumingThisVecCDocs(): List<DittoDocument> {
    try {
        return documentsFromVecCDocs(this)
    } finally {
        // This runs after documentsFromVecCDocs returns or throws, so the native vector is freed
        // exactly once here.
        ditto_sparse_vec_documents_free(readValue())
    }
}

/**
 * Convenience function to free the pointed to [Vector] after it's been used.
 */
@OptIn(ExperimentalForeignApi::class)
internal fun documentsFromConsumingVecCDocs(docs_vec: CValue<Vector<CPointerVarOf<CPointer<CDocument>>>>): List<DittoDocument> {
    // useContents exposes the struct fields only for the duration of the block, so the overload
    // that frees the vector runs entirely inside it.
    return docs_vec.useContents { documentsFromConsumingVecCDocs(this) }
}

/**
 * Convenience function to free the pointed to [Vector] after it's been used
 */
@OptIn(ExperimentalForeignApi::class)
internal fun documentsFromConsumingVecCDocs(docs_vec: Vector<CPointerVarOf<CPointer<CDocument>>>): List<DittoDocument> {
    try {
        return documentsFromVecCDocs(docs_vec)
    } finally {
        docs_vec.let { ditto_sparse_vec_documents_free(it.readValue()) }
    }
}

@ExperimentalForeignApi
private fun documentsFromVecCDocs(docs_vec: Vector<CPointerVarOf<CPointer<CDocument>>>): List<DittoDocument> {
    return docs_vec.mapToPointers().map { docPtr -> DittoDocument(docPtr) }
}


/**
 * @return A MAC (Message Authentication Code)-like value
 */
@OptIn(ExperimentalForeignApi::class)
public fun documentsHash(
    docs: List<CPointer<CDocument>>,
): BigInteger {
    return wrapLMDBResult {
        memScoped {
            // The native array lives in the memScoped arena and is released when the block exits,
            // so it is valid only for the hash call below.
            val docsArray = docs.toDynamicArrayAllocCValue()
            ditto_documents_hash(docsArray).useContents {
                // The status code is paired with the value so that wrapLMDBResult can check it,
                // and the unsigned 64-bit value is held as a BigInteger so that its full range
                // fits.
                status_code to u64_s.toBigInteger()
            }
        }
    }
}

/**
 * @return A mnemonic MAC (Message Authentication Code)-like value
 */
@OptIn(ExperimentalForeignApi::class)
public fun documentsHashMnemonic(
    docs: List<CPointer<CDocument>>,
): String {
    return wrapLMDBResult {
        memScoped {
            val docsArray = docs.toDynamicArrayAllocCValue()
            ditto_documents_hash_mnemonic(docsArray).useContents {
                c_string?.toKString()?.let {
                    status_code to it
                } ?: TODONullptr()
            }
        }
    }
}
