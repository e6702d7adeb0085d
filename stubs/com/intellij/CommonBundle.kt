// Stand-in for the host's common messages.
package com.intellij

object CommonBundle {
  private val messages = mapOf("title.error" to "Error")

  fun message(key: String): String = messages[key] ?: key
}
