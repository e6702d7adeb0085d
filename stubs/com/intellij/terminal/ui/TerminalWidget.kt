// Stand-in for the host's terminal widget and the access to its connection, which may come after the widget.
package com.intellij.terminal.ui

import com.intellij.terminal.TerminalTitle
import com.jediterm.terminal.TtyConnector
import java.util.concurrent.CopyOnWriteArrayList

interface TerminalWidget {
  val terminalTitle: TerminalTitle
  val ttyConnector: TtyConnector?
  val ttyConnectorAccessor: TtyConnectorAccessor
}

class TtyConnectorAccessor {
  private val waiting = CopyOnWriteArrayList<(TtyConnector) -> Unit>()

  @Volatile
  var ttyConnector: TtyConnector? = null
    set(value) {
      field = value
      if (value != null) waiting.toList().forEach { waiting -= it; it(value) }
    }

  /** Runs [consumer] with the connector: now if there is one, else when it is set. */
  fun executeWithTtyConnector(consumer: (TtyConnector) -> Unit) {
    ttyConnector?.let { return consumer(it) }
    waiting += consumer
  }
}
