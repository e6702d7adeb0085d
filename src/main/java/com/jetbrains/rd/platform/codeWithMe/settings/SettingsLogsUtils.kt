package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.Logger

internal object SettingsLogsUtils {
  /**
   * Traces the message for a setting's key; the message is built only when tracing is enabled.
   */
  fun traceForKey(logger: Logger, key: String, message: () -> String) {
    if (logger.isTraceEnabled) {
      // The key in brackets leads the line, e.g. "[editor.font] changed".
      logger.trace("[$key] ${message()}")
    }
  }
}
