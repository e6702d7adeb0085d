// Stand-in for the terminal plug-in's extension that changes a shell's command and environment before it starts.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

abstract class LocalTerminalCustomizer {
  open fun customizeCommandAndEnvironment(project: Project, workingDirectory: String?, command: Array<String>, envs: MutableMap<String, String>): Array<String> = command

  companion object {
    val EP_NAME = ExtensionPointName<LocalTerminalCustomizer>("org.jetbrains.plugins.terminal.localTerminalCustomizer")
  }
}
