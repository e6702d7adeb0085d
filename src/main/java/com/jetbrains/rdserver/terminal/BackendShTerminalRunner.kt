/*
 * Limits reuse of an already open terminal, as found by the base runner, to one that belongs to
 * the client session asking for it.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.sh.run.terminal.ShTerminalRunner
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.Content

private class BackendShTerminalRunner : ShTerminalRunner() {
  override fun getSuitableProcess(project: Project, content: Content, workingDirectory: String): Pair<Content, TerminalWidget>? {
    val process = super.getSuitableProcess(project, content, workingDirectory) ?: return null
    val currentSession = ClientSessionsUtil.getCurrentSession(project)

    // A local session may reuse any terminal the base runner offers. A remote session may reuse
    // only a terminal whose backend connector has a session id that its own host has bound.
    val sameSession = if (currentSession.isLocal) true
    else {
      // Any missing widget, non-backend connector or unset session id returns null here, so that
      // terminal is not reused.
      val widget = process.second as TerminalWidget? ?: return null
      val connector = widget.ttyConnector as? BackendTtyConnector ?: return null
      // Only reuse terminals bound to a BackendTerminalHost in the current client session
      val sessionId = connector.sessionId ?: return null

      BackendTerminalHost.getInstance(currentSession).isSessionBound(sessionId)
    }
    return if (sameSession) process else null
  }
}
