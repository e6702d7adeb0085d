/*
 * Records the wall-clock time of the controlling client's latest action, in milliseconds since the
 * epoch; zero means none yet.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application

/** When the controlling client last acted on the host. */
@Service
class UnattendedHostActivityTracker {
  /**
   * Volatile, so readers on other threads see the latest time.
   */
  @Volatile
  var lastControllerActivity: Long = 0
    private set

  fun controllerActivity() {
    lastControllerActivity = System.currentTimeMillis()
  }

  companion object {
    fun getInstance(): UnattendedHostActivityTracker = application.service()
  }
}
