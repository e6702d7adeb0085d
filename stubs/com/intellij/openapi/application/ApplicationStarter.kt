// Stand-in for the host's application starters: what runs a command given to the IDE, and its modality.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

interface ApplicationStarter {
  val isHeadless: Boolean get() = true
  val requiredModality: Int get() = NOT_IN_EDT

  fun premain(args: List<String>) = Unit

  fun main(args: List<String>) = Unit

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} does not process external command lines")

  companion object {
    const val NOT_IN_EDT = 0
    const val ANY_MODALITY = 1
  }
}

/** A starter whose start suspends. */
abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
