// Stand-in for the host's logger, writing through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)

  fun trace(message: String) = delegate.log(Level.FINEST, message)
  fun debug(message: String) = delegate.log(Level.FINE, message)
  fun info(message: String) = delegate.log(Level.INFO, message)
  fun warn(message: String) = delegate.log(Level.WARNING, message)
  fun warn(throwable: Throwable) = delegate.log(Level.WARNING, throwable.message, throwable)
  /**
   * Just logs at SEVERE, unlike the host's, which also sends errors to the IDE's error reporter.
   */
  fun error(message: String) = delegate.log(Level.SEVERE, message)
  fun error(message: String, throwable: Throwable?) = delegate.log(Level.SEVERE, message, throwable)

  companion object {
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
    fun getInstance(cl: Class<*>): Logger = getInstance("#" + cl.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
