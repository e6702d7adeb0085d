/*
 * When a client's permissions change, this connects each of that client's project sessions to the
 * project's existing terminals, but only if terminal access has moved to a level other than
 * Disabled.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.PermissionModel

internal class BackendTerminalPermissionsListener : ClientPermissionListener {
  override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {
    val terminalAccess = new.terminalAccess
    // If the terminal access level did not change, nothing is rebound.
    if (terminalAccess == old.terminalAccess) return

    // A drop to Disabled unbinds nothing here. Only the other levels trigger a connect.
    if (terminalAccess != TerminalAccessLevel.Disabled) {
      session.projectSessions.forEach {
        val terminalManager = BackendTerminalManager.getInstance(it.project)
        terminalManager.connectClientToAllTerminals(it)
      }
    }
  }
}
