package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/** A forwarded port as a row of the port-forwarding tab. */
sealed class ForwardedPortUiData {
  /** The row's status: its icon and text. */
  class Status {
    val icon = Property<Icon?>(null)
    val text = Property("")
  }

  val nameProperty = Property("")
  val descriptionProperty = Property("")
  val statusProperty = Status()
  val tooltipProperty = Property<String?>(null)
  val isReadOnlyProperty = Property(false)
  val localPortValueProperty = Property("")
  val remotePortValueProperty = Property("")
  /**
   * Null until the factory fills the row from its port.
   */
  val forwardedPortProperty = Property<ForwardedPort?>(null)

  val name: String get() = nameProperty.value

  /** Shows the state of the port's server socket in the status, and a failure's reason in the tooltip. */
  fun updateStateDependentData(state: ServerSocketPortState) {
    // The when must name every state, so a new state fails to compile until it has a text.
    statusProperty.text.set(
      when (state) {
        ServerSocketPortState.NotStarted -> "Not started"
        ServerSocketPortState.Listening -> "Listening"
        is ServerSocketPortState.Failed -> "Failed"
      })
    // Only a failure writes the tooltip; other states leave whatever it held.
    if (state is ServerSocketPortState.Failed) tooltipProperty.set(state.reason)
  }
}

/**
 * These subclasses add nothing; the type alone tells the kinds of row apart.
 */
class ForwardedDirectPortUiData : ForwardedPortUiData()

class ForwardedReversePortUiData : ForwardedPortUiData()

class ForwardedExposedPortUiData : ForwardedPortUiData()
