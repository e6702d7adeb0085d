/*
 * Customizes every local terminal's environment so that its SSH agent socket variable points to
 * the forwarding socket. The shell command is returned unchanged.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.sshAgentProxy.customizeSshAuthSockToForwardingSocket
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer

class SshAgentForwardingTerminalEnvCustomizer: LocalTerminalCustomizer() {
  companion object {
    private val logger = Logger.getInstance(SshAgentForwardingTerminalEnvCustomizer::class.java)
  }
  override fun customizeCommandAndEnvironment(project: Project, workingDirectory: String?, command: Array<String>, envs: MutableMap<String, String>): Array<String> {
    // envs is changed in place, and the logger is passed so this helper can report through it.
    customizeSshAuthSockToForwardingSocket(project, envs, logger)
    return command
  }
}
