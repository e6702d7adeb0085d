// Stand-in for the host's follow-me state of a client: whom it follows and who follows it.
package com.intellij.cwm.plugin.following

import com.intellij.openapi.client.ClientProjectSession
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ClientFollowMeManager {
  @Volatile
  var isFollowingHost: Boolean = false

  @Volatile
  var isFollowedByHost: Boolean = false

  val followerSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()

  companion object {
    private val managers = WeakHashMap<ClientProjectSession, ClientFollowMeManager>()

    fun getInstance(session: ClientProjectSession): ClientFollowMeManager =
      synchronized(managers) { managers.getOrPut(session) { ClientFollowMeManager() } }
  }
}
