package live.ditto

/**
 * Defines the priority of a connection to a peer.
 */
public enum class DittoConnectionPriority(public val value: UByte)
{
    /**
     * Do not connect to this peer
     */
    DontConnect(value = 0u),

    /**
     * Normal connection priority
     */
    Normal(value = 1u),

    /**
     * High connection priority
     */
    High(value = 2u),
}
