package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/** Hears of each change of a client's permissions. */
interface ClientPermissionListener {
  /**
   * Called on the updating thread, synchronously, after [new] has been stored.
   */
  fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel)

  companion object {
    val TOPIC = Topic(ClientPermissionListener::class.java)
  }
}
