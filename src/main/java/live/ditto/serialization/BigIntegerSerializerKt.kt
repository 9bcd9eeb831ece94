package live.ditto.serialization
