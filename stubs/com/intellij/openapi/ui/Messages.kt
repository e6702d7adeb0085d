// Stand-in for the host's message boxes: with no screen, an error box prints to standard error.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String?, title: String) = System.err.println("[error dialog] $title: ${message.orEmpty()}")
}
