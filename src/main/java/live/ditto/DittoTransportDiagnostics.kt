package live.ditto

import kotlinx.serialization.Serializable

/**
 * A list of transports that are available in a Ditto instance.
 */
@Serializable
class DittoTransportDiagnostics internal constructor(
    val transports: Array<DittoTransportSnapshot>
) {}
