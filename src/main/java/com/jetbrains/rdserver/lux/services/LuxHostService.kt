package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application

/** The host's screen for clients; the welcome frame waits until a client asks for it. */
@Service
class LuxHostService {
  /**
   * Volatile, so a reader on any thread sees the flag once it is set.
   */
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    // Nothing clears it; once postponed, the showing stays postponed.
    isWelcomeFrameShowingPostponed = true
  }

  companion object {
    fun getInstance(): LuxHostService = application.service()
  }
}
