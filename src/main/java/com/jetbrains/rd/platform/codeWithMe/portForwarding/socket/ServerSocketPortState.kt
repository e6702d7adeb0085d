package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

/** The state of the server socket that serves a forwarded port. */
sealed interface ServerSocketPortState {
  data object NotStarted : ServerSocketPortState
  data object Listening : ServerSocketPortState
  /**
   * A socket that could not start; the port-forwarding row shows [reason] as its tooltip.
   */
  data class Failed(val reason: String) : ServerSocketPortState
}
