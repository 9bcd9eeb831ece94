package live.ditto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Snapshot of the connections of a single transport, grouped by connection state. */
@Serializable
public class DittoTransportSnapshot(
    /** Which transport this snapshot describes. */
    @JvmField
    @SerialName("connection_type")
    public val connectionType: String,

    /** Connections being established. */
    @JvmField
    public val connecting: Array<Long>,

    /** Connections that are open and ready for use. */
    @JvmField
    public val connected: Array<Long>,

    /** Connections that are still open but closing. */
    @JvmField
    public val disconnecting: Array<Long>,

    /** Connections that are closed. */
    @JvmField
    public val disconnected: Array<Long>,
)
