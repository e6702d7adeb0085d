package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

/** How a port is forwarded. */
sealed interface PortConfiguration {
  /** A host port that the client reaches on its own [clientPortNumber]. */
  data class PerClientTcpForwarding(val clientPortNumber: Int) : PortConfiguration

  /** A client port that the host reaches on its target port. */
  data class PerClientReverseForwarding(val clientPortNumber: Int) : PortConfiguration

  /** A host port published under a URL. */
  data class UrlExposure(val exposedUrl: String?) : PortConfiguration
}

/**
 * A port forwarded between host and client; internal ports serve the IDE itself and are not the
 * user's.
 */
data class ForwardedPort(
  val name: String?,
  val targetPortNumber: Int,
  val configuration: PortConfiguration,
  val isInternal: Boolean = false,
)

/**
 * True only for a client port that the host reaches; direct TCP forwarding and URL exposure give
 * false.
 */
fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientReverseForwarding

/**
 * True for any URL exposure, including one whose exposedUrl is still null.
 */
fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

/** Hears of the changes to the ports forwarded for one client. */
interface PerClientPortListener {
  /**
   * The session names the client whose ports changed.
   */
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  /**
   * Unlike the other change events, this carries only the new value and never a null URL.
   */
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  /**
   * The new state of the server socket that serves this port.
   */
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}
