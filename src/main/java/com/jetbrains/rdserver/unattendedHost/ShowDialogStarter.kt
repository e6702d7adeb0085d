package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows a dialog that a command to the running host names: `<command> <dialog>`. */
internal class ShowDialogStarter : ApplicationStarter {
  /**
   * Lets a later launch hand its command line to the host that is already running.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * args[0] is the command itself; the dialog name is the second argument, or null when it is
   * absent.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    processExternalCommandLine(args.getOrNull(1))

  /** Performs the action with [actionId] on the event thread. */
  suspend fun invokeAction(actionId: String) = withContext(Dispatchers.EDT) {
    val actionManager = ActionManager.getInstance()
    // An unknown id throws instead of doing nothing.
    actionManager.tryToExecute(actionManager.getAction(actionId) ?: error("No action $actionId"))
  }
}
