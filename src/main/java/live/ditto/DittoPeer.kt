package live.ditto

/**
 * Encodes a peer key as a string prefixed with `pk`.
 */
fun UByteArray.toKeyString(): String = "pk" + base64Encode(this)

/**
 * Decodes a peer key string by dropping its two-character prefix.
 */
fun String.decodePeerKey(): ByteArray = base64Decode(drop(2))
