/*
 * Copies size bytes starting at a C pointer into a new UByteArray. The caller must make sure that
 * many bytes are readable there.
 */
package live.ditto

import kotlinx.cinterop.CPointer
import kotlinx.cinterop.UByteVarOf
import kotlinx.cinterop.readBytes

public object UByteArrayReader : Function2<CPointer<UByteVarOf<UByte>>, Int, UByteArray> {
    override fun invoke(
        array: CPointer<UByteVarOf<UByte>>,
        size: Int,
    ): UByteArray = array.readBytes(size).asUByteArray()
}
