package live.ditto.serialization.cbor

import kotlinx.serialization.modules.SerializersModule

/**
 * Private, so only this file can build a Cbor from a configuration and module.
 */
private class CborImpl(configuration: CborConfiguration, serializersModule: SerializersModule) :
    Cbor(configuration, serializersModule)
