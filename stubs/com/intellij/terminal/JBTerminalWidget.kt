// Stand-in for the host's terminal widget: an emulator reading its connection on a thread of its own.
package com.intellij.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.terminal.ui.TtyConnectorAccessor
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.Terminal
import com.jediterm.terminal.TtyConnector
import javax.swing.BoundedRangeModel
import javax.swing.DefaultBoundedRangeModel

open class JBTerminalWidget(val project: Project, parent: Disposable) : TerminalWidget, Disposable {
  class TerminalPanel {
    val verticalScrollModel: BoundedRangeModel = DefaultBoundedRangeModel(0, 0, 0, 100_000)
  }

  override val terminalTitle = TerminalTitle()
  override val ttyConnectorAccessor = TtyConnectorAccessor()
  override val ttyConnector: TtyConnector get() = ttyConnectorAccessor.ttyConnector ?: error("The session has not started")
  val terminal = Terminal(TermSize(80, 24)) { title ->
    if (terminalTitle.trackTerminalApplicationTitleChanges) terminalTitle.change { applicationTitle = title }
  }
  val terminalPanel = TerminalPanel()

  /** Starts the session, set by the runner and called once the widget is shown. */
  var sessionStarter: (() -> Unit)? = null

  init {
    Disposer.register(parent, this)
  }

  fun asNewWidget(): TerminalWidget = this

  fun startSession() = sessionStarter?.invoke()

  /** Reads the connection into the emulator until it ends, then closes it. */
  fun start(connector: TtyConnector) {
    ttyConnectorAccessor.ttyConnector = connector
    Thread({
      val buffer = CharArray(4096)
      try {
        while (true) {
          val read = connector.read(buffer, 0, buffer.size)
          if (read < 0) break
          terminal.process(String(buffer, 0, read))
        }
      } catch (_: java.io.IOException) {
      }
      connector.close()
    }, "terminal emulator").apply { isDaemon = true }.start()
  }

  override fun dispose() {
    ttyConnectorAccessor.ttyConnector?.close()
  }

  companion object {
    fun asJediTermWidget(widget: TerminalWidget): JBTerminalWidget? = widget as? JBTerminalWidget
  }
}
