/*
 * Gives names to LMDB's negative return codes. fromInt looks a code up in a map that is built once
 * from values(). It returns null for any code not listed here, such as 0 or any positive value.
 */
package live.ditto

enum class LMDBErrorCode(val returnCode: Int) {
    KeyExists(-30799),
    NotFound(-30798),
    PageNotFound(-30797),
    Corrupted(-30796),
    Panic(-30795),
    VersionMismatch(-30794),
    Invalid(-30793),
    MapFull(-30792),
    DBsFull(-30791),
    ReadersFull(-30790),
    TLSFull(-30789),
    TxnFull(-30788),
    CursorFull(-30787),
    PageFull(-30786),
    MapResized(-30785),
    Incompatible(-30784),
    BadReaderSlot(-30783),
    BadTransaction(-30782),
    BadValueSize(-30781),
    BadDBI(-30780),
    Problem(-30779),
    ;

    companion object {
        private val map = LMDBErrorCode.values().associateBy { it.returnCode }

        fun fromInt(returnCode: Int): LMDBErrorCode? {
            return map[returnCode]
        }
    }
}
