package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Hears of each remote client's project session once it is open; the lifetime ends with the session. */
interface RemoteClientSessionListener {
  /**
   * Subscribe through [TOPIC]; work tied to the session should end with [lifetime].
   */
  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession)

  companion object {
    val TOPIC = Topic(RemoteClientSessionListener::class.java)
  }
}
