package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** The terminals shared with one client, by session id. */
class TerminalModel {
  /**
   * Keyed by session id. Putting an existing id replaces that session.
   */
  val sessions = ViewableMap<String, RdTerminalSession>()
}

/**
 * One TerminalModel for each ClientProjectModel, created the first time it is used.
 */
val ClientProjectModel.terminalModel: TerminalModel
  get() = getOrCreateExtension(TerminalModel::class.java) { TerminalModel() }

/** Which side opened a terminal session. */
enum class RdTerminalSessionOrigin { Host, Client }

/**
 * One terminal as the client sees it: the host fills title, output, initial state, size and port
 * forwarding; the client types into input, sets outputConnected once it listens, and may set the
 * size, scroll, title and closed.
 */
class RdTerminalSession(val origin: RdTerminalSessionOrigin, val shellCommand: List<String>?) {
  val title = OptProperty<RdTerminalTitle>()
  /**
   * Starts false; setting it to true marks the session closed.
   */
  val closed = Property(false)
  val input = Signal<List<Byte>>()
  val output = Signal<List<Byte>>()
  /**
   * Stays false until the client sets it, once it listens to output.
   */
  val outputConnected = Property(false)
  val initialState = OptProperty<RdTerminalScreenState>()
  /**
   * Null while the session has no port forwarding.
   */
  val portForwardingSession = Property<SessionPortForwarding?>(null)
  val size = OptProperty<RdTerminalSize>()
  /**
   * Scroll position, starting at 0.
   */
  val scroll = Property(0)
}

data class RdTerminalSize(val width: Int, val height: Int) {
  companion object
}

data class RdTerminalTitle(val userDefinedTitle: String?, val applicationTitle: String?, val defaultTitle: String) {
  companion object
}

/** The lines on a terminal's screen and its size. */
data class RdTerminalScreenState(val lines: List<String>, val columns: Int, val rows: Int)

/** The TCP ports that a terminal's processes listen on, to be forwarded to the client. */
class SessionPortForwarding(val label: String) {
  /**
   * Starts empty, and watchers skip empty lists.
   */
  val listeningPorts = Property<List<Int>>(emptyList())
}
