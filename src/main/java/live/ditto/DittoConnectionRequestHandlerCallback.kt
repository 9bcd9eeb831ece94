package live.ditto

/**
 * Callback for determining if a connection request should be authorized.
 */
fun interface DittoConnectionRequestHandlerCallback {
  /**
   * Determine if a connection request should be authorized.
   *
   * @param connectionRequest [DittoConnectionRequest] containing peer information such as
   * a peer's public key string, peer metadata and it's connection type.
   */
  fun connect(connectionRequest: DittoConnectionRequest):
      DittoConnectionRequestAuthorization
}
