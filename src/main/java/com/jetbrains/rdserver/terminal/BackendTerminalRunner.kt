/*
 * Starts local shell terminals and wraps each PTY connector in a BackendTtyConnector. Each new
 * widget is then bound to the current remote clients through BackendTerminalManager.bindTerminal,
 * which gives it a generated session id.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.platform.util.noReenter
import com.pty4j.PtyProcess
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner
import org.jetbrains.plugins.terminal.LocalTerminalTtyConnector
import org.jetbrains.plugins.terminal.ShellStartupOptions

open class BackendTerminalRunner(project: Project) : LocalTerminalDirectRunner(project) {
  override fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget {
    val widget = super.createShellTerminalWidget(parent, startupOptions)
    // createWidgetForSpecificId holds the same guard and binds the widget itself with a session id
    // the caller chose. When this is reached inside that call, the generated-id binding is
    // skipped.
    noReenter(BackendTerminalManager.getInstance(project).terminalCreationInProcess) {
      BackendTerminalManager.bindTerminal(project, widget)
    }
    return widget
  }

  override fun createTtyConnector(process: PtyProcess): TtyConnector = BackendTtyConnector(
    project,
    LocalTerminalTtyConnector(process, myDefaultCharset)
  )
}
