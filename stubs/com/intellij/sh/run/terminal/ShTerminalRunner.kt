// Stand-in for the shell-script plug-in's runner: runs a script in an idle open terminal, else in a new one.
package com.intellij.sh.run.terminal

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.Content
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

open class ShTerminalRunner {
  fun run(project: Project, command: String, workingDirectory: String): TerminalWidget {
    val manager = TerminalToolWindowManager.getInstance(project)
    val reused = manager.terminalWidgets.firstNotNullOfOrNull { widget ->
      manager.getContainer(widget)?.let { getSuitableProcess(project, it.content, workingDirectory) }
    }
    val widget = reused?.second ?: manager.createNewSession(workingDirectory, null, null, true, false)
    widget.ttyConnectorAccessor.executeWithTtyConnector { it.write(command + "\r") }
    return widget
  }

  /** The tab's terminal when its shell runs no command. */
  open fun getSuitableProcess(project: Project, content: Content, workingDirectory: String): Pair<Content, TerminalWidget>? {
    val manager = TerminalToolWindowManager.getInstance(project)
    val widget = manager.terminalWidgets.firstOrNull { manager.getContainer(it)?.content === content } ?: return null
    val shellWidget = ShellTerminalWidget.asShellJediTermWidget(widget) ?: return null
    return if (shellWidget.hasRunningCommands()) null else Pair(content, widget)
  }

  companion object {
    private val EP_NAME = ExtensionPointName<ShTerminalRunner>("com.intellij.sh.terminalRunner")

    /** The runner plugin.xml declares, else the plain one. */
    fun getInstance(): ShTerminalRunner = EP_NAME.extensionList.firstOrNull() ?: ShTerminalRunner()
  }
}
