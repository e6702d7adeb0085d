// Stand-in for the host's settings dialogs: with no screen, a dialog prints what it would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

/** A page of settings. */
interface Configurable {
  val displayName: String

  fun disposeUIResources() = Unit
}

/** Settings pages under one heading. */
class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil {
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("[settings] ${configurable.displayName} for ${project?.name}")
    // Always reports the dialog as accepted, unlike the host's.
    return true
  }

  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) =
    println("[settings] ${groups.joinToString { it.displayName }} for ${project?.name}")

  companion object {
    private val instance = ShowSettingsUtil()
    fun getInstance(): ShowSettingsUtil = instance
  }
}
