package com.jetbrains.rdserver.unattendedHost

/** Switches of the unattended host. */
internal object UnattendedHostRemoteControlHandler {
  /** Always false: the branches that test it are never taken. */
  fun flowFlag(): Boolean = false

  /** Does nothing; it marks steps of the control flow. */
  fun controlFlowFlag() = Unit

  /** Whether the short host name goes to the client, from the system property of that name (on by default). */
  fun isShortHostnameSyncEnabled(): Boolean = System.getProperty("rdserver.sync.short.hostname")?.toBoolean() ?: true
}
