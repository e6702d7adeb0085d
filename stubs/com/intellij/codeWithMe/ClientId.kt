// Stand-in for the host's identifier of a client (the local user or a remote one).
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val local = ClientId("Host")
    /**
     * Never null here, unlike the host's currentOrNull.
     */
    private val current = ThreadLocal.withInitial { local }

    fun getLocalId(): ClientId = local

    /** The client on whose behalf this thread works. */
    val currentOrNull: ClientId get() = current.get()

    fun <T> withClientId(clientId: ClientId, block: () -> T): T {
      val previous = current.get()
      current.set(clientId)
      try {
        return block()
      } finally {
        current.set(previous)
      }
    }
  }
}
