/*
 * Holds a counter's Double value and compares counters by that value alone. It builds a map
 * pairing the Counter CRDT type code with the value.
 */
package live.ditto

import dittoffi.DittoCrdtType
import kotlinx.serialization.Serializable
import live.ditto.serialization.DittoCounterSerializer

@Serializable(with = DittoCounterSerializer::class)
open class DittoCounter @Throws(DittoError::class) constructor(
  var value: Double = 0.0
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is DittoCounter) {
      return false
    }
    // With Double comparison, a NaN counter equals only itself through the identity check above.
    if (value != other.value) {
      return false
    }
    return true
  }

  override fun hashCode(): Int {
    return value.hashCode()
  }

  fun cbor(): Map<String, Any> {
    return mapOf(
        DittoCBOR.typeString to DittoCrdtType.Counter.value.toInt(),
        DittoCBOR.valueString to value
    )
  }
}
