// Stand-in for the terminal plug-in's tool window: its tabs, each a widget, started by the registered runner.
package org.jetbrains.plugins.terminal

import com.intellij.execution.ExecutionBundle
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.Content
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class TerminalToolWindowManager(private val project: Project) {
  class TerminalContainer(val content: Content, val widget: TerminalWidget)

  private val containers = CopyOnWriteArrayList<TerminalContainer>()

  /** The runner that plugin.xml declares, else the plain one. */
  val terminalRunner: LocalTerminalDirectRunner by lazy {
    PluginDescriptor.declarations("org.jetbrains.plugins.terminal.localTerminalRunner").firstOrNull()
      ?.let { PluginDescriptor.instantiate(it.attributes.getValue("implementation"), project) as LocalTerminalDirectRunner }
      ?: LocalTerminalDirectRunner(project)
  }

  val terminalWidgets: Set<TerminalWidget> get() = containers.map { it.widget }.toSet()

  /**
   * This stub ignores requestFocus and deferSessionStartUntilUiShown and keeps the tab's content
   * only in a list, unlike the terminal plug-in, which focuses the tab and adds it to the tool
   * window.
   */
  fun createNewSession(workingDirectory: String?, tabName: String?, shellCommand: List<String>?, requestFocus: Boolean, deferSessionStartUntilUiShown: Boolean): TerminalWidget {
    val widget = terminalRunner.createShellTerminalWidget(project, ShellStartupOptions(workingDirectory ?: project.basePath, shellCommand))
    val title = tabName ?: ExecutionBundle.message("terminal.default.title")
    widget.terminalTitle.change { defaultTitle = title }
    containers += TerminalContainer(Content(title), widget)
    JBTerminalWidget.asJediTermWidget(widget)?.startSession()
    return widget
  }

  fun getContainer(widget: TerminalWidget): TerminalContainer? = containers.firstOrNull { it.widget === widget }

  companion object {
    fun getInstance(project: Project): TerminalToolWindowManager = project.service()
  }
}
