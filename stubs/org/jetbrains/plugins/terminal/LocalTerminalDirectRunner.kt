// Stand-in for the terminal plug-in's runner: starts a shell on a pseudo-terminal behind a new widget.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import java.nio.charset.Charset

open class LocalTerminalDirectRunner(protected val project: Project) {
  protected val myDefaultCharset: Charset = Charsets.UTF_8

  /** The widget's session starts when the widget is shown. */
  open fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget {
    val widget = ShellTerminalWidget(project, parent)
    widget.sessionStarter = { widget.start(createTtyConnector(createProcess(startupOptions, widget.terminal.size))) }
    return widget
  }

  /** Starts the shell after the registered customizers have changed its command and environment. */
  fun createProcess(options: ShellStartupOptions, size: TermSize): PtyProcess {
    // The plug-in also sets TERM for the shell; this stub passes only the inherited environment.
    val envs = HashMap(System.getenv())
    val initialCommand = (options.shellCommand ?: listOf(System.getenv("SHELL") ?: "/bin/sh")).toTypedArray()
    val command = LocalTerminalCustomizer.EP_NAME.extensionList.fold(initialCommand) { command, customizer ->
      customizer.customizeCommandAndEnvironment(project, options.workingDirectory, command, envs)
    }
    return PtyProcessBuilder(command.toList(), envs, options.workingDirectory).start(size)
  }

  open fun createTtyConnector(process: PtyProcess): TtyConnector = LocalTerminalTtyConnector(process, myDefaultCharset)
}
