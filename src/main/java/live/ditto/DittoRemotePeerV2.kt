package live.ditto

/**
 * As a data class, equality, hashCode and copy cover all five properties, including
 * queryOverlapGroup.
 */
@Deprecated("DittoRemotePeerV2 has been replaced with DittoPeer", ReplaceWith("DittoPeer"))
public data class DittoRemotePeerV2(
    val address: DittoAddress,
    val networkId: Long,
    val deviceName: String,
    val os: String,
    // deprecated:: Query overlap groups have been phased out. This value always returns 0.
    @Deprecated("Query overlap groups have been phased out, this property always returns 0.")
    val queryOverlapGroup: Long = 0
)
