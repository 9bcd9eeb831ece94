/*
 * Describes one change made while updating a document: a value set at a path, a path removed, or a
 * number at a path incremented by an amount, each tied to its document id.
 */
package live.ditto

public sealed class DittoUpdateResult {
    public class Set(
        @JvmField public val docId: DittoDocumentId,
        @JvmField public val path: String,
        @JvmField public val value: Any?,
    ) : DittoUpdateResult()

    public class Removed(
        @JvmField public val docId: DittoDocumentId,
        @JvmField public val path: String,
    ) : DittoUpdateResult()

    public class Incremented(
        @JvmField public val docId: DittoDocumentId,
        @JvmField public val path: String,
        @JvmField public val amount: Double,
    ) : DittoUpdateResult()
}
