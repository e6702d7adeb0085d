// Stand-in for the terminal plug-in's options of a shell to start.
package org.jetbrains.plugins.terminal

data class ShellStartupOptions(
  val workingDirectory: String? = null,
  val shellCommand: List<String>? = null,
)
