package live.ditto.internal
