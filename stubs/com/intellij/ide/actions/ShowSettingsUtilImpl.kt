// Stand-in for the host's settings groups of a project.
package com.intellij.ide.actions

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  @JvmStatic
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    listOfNotNull(
      project?.let { ConfigurableGroup("Project ${it.name}", emptyList()) },
      if (withIdeSettings) ConfigurableGroup("IDE", listOf(PluginManagerConfigurable())) else null,
    ).toTypedArray()
}
