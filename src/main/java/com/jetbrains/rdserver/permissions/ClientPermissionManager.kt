package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel

/** The permissions of one client; the local user has full access, a remote client none until granted. */
class ClientPermissionManager(private val session: ClientAppSession) {
  @Volatile
  var permissions: PermissionModel = PermissionModel(if (session.isLocal) TerminalAccessLevel.FullAccess else TerminalAccessLevel.Disabled)
    private set

  /** Replaces the permissions and tells the listeners. */
  fun updatePermissions(newPermissions: PermissionModel) {
    // The swap is under the lock so each update gets exactly the value it replaced and no change
    // is lost.
    val oldPermissions = synchronized(this) { permissions.also { permissions = newPermissions } }
    // Listeners run outside the lock on the caller's thread; two concurrent updates may reach them
    // in either order.
    application.messageBus.syncPublisher(ClientPermissionListener.TOPIC).permissionsChanged(session, oldPermissions, newPermissions)
  }

  /**
   * Read from the current permissions on each access, never cached.
   */
  val terminalAccess: TerminalAccessLevel get() = permissions.terminalAccess

  companion object {
    fun getInstance(session: ClientAppSession): ClientPermissionManager = session.service()

    fun getInstance(session: ClientProjectSession): ClientPermissionManager = getInstance(session.appSession)
  }
}
