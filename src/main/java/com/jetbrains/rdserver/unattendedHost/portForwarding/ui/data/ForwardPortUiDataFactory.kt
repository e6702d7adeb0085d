/*
 * Turns a forwarded port into a row of the port-forwarding tab: the configuration's kind picks the
 * row subclass and what the local column shows, and the port's name, target port and the port
 * itself fill the rest.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  /** A row of the kind the port's configuration names, filled from the port. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    // Both per-client kinds show the client port and an exposure shows its URL;
    // PerClientTcpForwarding(8080) gives a direct row reading "8080", and a null URL shows empty.
    val (data, localPort) = when (val configuration = port.configuration) {
      is PortConfiguration.PerClientReverseForwarding -> ForwardedReversePortUiData() to configuration.clientPortNumber.toString()
      is PortConfiguration.UrlExposure -> ForwardedExposedPortUiData() to (configuration.exposedUrl ?: "")
      is PortConfiguration.PerClientTcpForwarding -> ForwardedDirectPortUiData() to configuration.clientPortNumber.toString()
    }
    data.nameProperty.set(port.name ?: "")
    data.localPortValueProperty.set(localPort)
    data.remotePortValueProperty.set(port.targetPortNumber.toString())
    data.forwardedPortProperty.set(port)
    return data
  }
}
