/*
 * Starts the IDE with a UI by running UnattendedStarterUtil's own setup and then handing control
 * to a delegate application starter. Every entry point drops the first argument and passes the
 * rest through UnattendedStarterUtil.stripRemoteDevArguments. The first remaining argument picks
 * the delegate, which receives the whole cleaned list. premain and start call the utility first
 * and the delegate second, while external command lines go to CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultServerPorts
import com.jetbrains.rdserver.ports.ServerPort
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  open val defaultPort: ServerPort = DefaultServerPorts.DEFAULT

  override val isHeadless: Boolean
    get() = false

  // Get the command line arguments without the remote dev server stuff on it.
  private fun getCleanedArguments(args: List<String>): List<String> {
    // Drop the first argument before stripping the remote dev arguments
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }
  /**
   * If the cleaned list is empty or findStarter returns null for its first entry, IdeStarter is
   * used; e.g. args [self, foo, a] clean to [foo, a], and the starter for foo gets [foo, a].
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    // Find the delegate by the first argument
    val starter: ApplicationStarter? = args.getOrNull(0)?.let { findStarter(it) }

    return starter ?: IdeStarter()
  }

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanArgs = getCleanedArguments(args)
    getDelegateStarter(cleanArgs).premain(cleanArgs)
  }

  open suspend fun beforeDelegatingInStart(args: List<String>) {
  }

  override suspend fun start(args: List<String>) {
    // Drop our own first argument
    UnattendedStarterUtil.start(defaultPort, args.drop(1))

    val cleanedArgs = getCleanedArguments(args)

    beforeDelegatingInStart(cleanedArgs)

    val delegate = getDelegateStarter(cleanedArgs)

    if (delegate is ModernApplicationStarter) {
      delegate.start(cleanedArgs)
    } else {
      // main runs in the context requiredModality asks for: the caller's context for NOT_IN_EDT,
      // the EDT with any modality for ANY_MODALITY, and the plain EDT otherwise.
      withContext(
        when (delegate.requiredModality) {
          ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
          ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
          else -> Dispatchers.EDT
        }
      ) {
        delegate.main(cleanedArgs)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArgs = getCleanedArguments(args)
    // Suspends until the processor's future completes and returns its result.
    return CommandLineProcessor.processExternalCommandLine(cleanedArgs, currentDirectory).future.await()
  }

}
