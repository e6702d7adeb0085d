// Stand-in for the terminal plug-in's widget of a shell.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector

class ShellTerminalWidget(project: Project, parent: Disposable) : JBTerminalWidget(project, parent) {
  /** Commands started with Enter, and other keys typed, in this widget. */
  @Volatile
  var commandsStarted: Int = 0
    private set

  @Volatile
  var keysTyped: Int = 0
    private set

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
    commandsStarted++
  }

  fun handleAnyKeyPressed() {
    keysTyped++
  }

  companion object {
    fun asShellJediTermWidget(widget: TerminalWidget): ShellTerminalWidget? = widget as? ShellTerminalWidget
  }
}
