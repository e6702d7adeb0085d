// Stand-in for the host's command line handling: starters found by the command names plugin.xml gives them.
package com.intellij.ide

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

private val starters = HashMap<String, ApplicationStarter>()

/** The starter plugin.xml declares under [commandName], created once. */
fun findStarter(commandName: String): ApplicationStarter? = synchronized(starters) {
  starters[commandName] ?: PluginDescriptor.declarations("com.intellij.appStarter").firstOrNull { it.attributes["id"] == commandName }
    ?.let { PluginDescriptor.instantiate(it.attributes.getValue("implementation")) as ApplicationStarter }
    ?.also { starters[commandName] = it }
}

/** The command name plugin.xml gives the starter's class. */
fun getCommandNameFromExtension(starter: ApplicationStarter): String? =
  PluginDescriptor.declarations("com.intellij.appStarter").firstOrNull { it.attributes["implementation"] == starter.javaClass.name }?.attributes?.get("id")

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) = Unit
}

object CommandLineProcessor {
  class Result(val future: Deferred<CliResult>)

  /** A command given to a running IDE: a starter's command, else a project path to open. */
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result {
    val command = args.firstOrNull() ?: return Result(CompletableDeferred(CliResult.OK))
    val starter = findStarter(command)
    val result = when {
      starter != null && starter.canProcessExternalCommandLine() -> starter.processExternalCommandLine(args, currentDirectory)
      starter != null -> CliResult(1, "'$command' does not take commands while the IDE runs")
      else -> ProjectManager.getInstance().openProject(command).let { CliResult.OK }
    }
    return Result(CompletableDeferred(result))
  }
}
