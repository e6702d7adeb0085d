// Stand-in for the terminal plug-in's widget of a shell.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import java.util.concurrent.atomic.AtomicInteger

class ShellTerminalWidget(project: Project, parent: Disposable) : JBTerminalWidget(project, parent) {
  private val enterPresses = AtomicInteger()
  private val otherKeyPresses = AtomicInteger()

  /** Commands started with Enter, and other keys typed, in this widget, counted on the thread that hands on the input. */
  val commandsStarted: Int get() = enterPresses.get()
  val keysTyped: Int get() = otherKeyPresses.get()

  /** The connector to the shell's process, under any proxies. */
  val processTtyConnector: LocalTerminalTtyConnector?
    get() {
      var connector: TtyConnector? = ttyConnectorAccessor.ttyConnector
      while (connector is ProxyTtyConnector) connector = connector.connector
      return connector as? LocalTerminalTtyConnector
    }

  /** Whether the shell runs a command: whether the shell process has a child. */
  fun hasRunningCommands(): Boolean {
    val process = processTtyConnector?.process ?: throw IllegalStateException("No shell process")
    val shell = process.toHandle().children().findFirst().orElse(null) ?: return false
    return shell.children().anyMatch { it.isAlive }
  }

  fun handleEnterPressed() {
    enterPresses.incrementAndGet()
  }

  fun handleAnyKeyPressed() {
    otherKeyPresses.incrementAndGet()
  }

  companion object {
    fun asShellJediTermWidget(widget: TerminalWidget): ShellTerminalWidget? = widget as? ShellTerminalWidget
  }
}
