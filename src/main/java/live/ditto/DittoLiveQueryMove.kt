package live.ditto

/**
 * As a data class, two moves with equal from and to compare equal.
 */
data class DittoLiveQueryMove(
    /** Initial index of item */
    val from: Int,
    /** Final index of item */
    val to: Int
)
