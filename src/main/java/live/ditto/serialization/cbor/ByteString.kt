package live.ditto.serialization.cbor

import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Indicates the property should be serialized/deserialized as a byte-string. It is the library's
 * annotation, so the encoder honours it; [Cbor] reads byte strings wherever bytes are expected.
 */
@ExperimentalSerializationApi
public typealias ByteString = kotlinx.serialization.cbor.ByteString
