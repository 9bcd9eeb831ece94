package live.ditto.serialization.cbor

import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Serializes a class as a CBOR array of its properties in order. It is the library's annotation,
 * so the encoder honours it; [Cbor] decodes a class from an array by position.
 */
@ExperimentalSerializationApi
public typealias CborArray = kotlinx.serialization.cbor.CborArray
