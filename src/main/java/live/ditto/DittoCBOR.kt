/*
 * Holds two public string constants usable at compile time.
 */
package live.ditto

object DittoCBOR {
    const val typeString = "_ditto_internal_type_jkb12973t4b"
    const val valueString = "_value"
}
