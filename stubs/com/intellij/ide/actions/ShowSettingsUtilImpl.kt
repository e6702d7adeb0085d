// Stand-in for the host's settings groups of a project.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  /**
   * Fixed named groups, not the host's pages.
   */
  @JvmStatic
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    listOfNotNull(
      project?.let { ConfigurableGroup("Project ${it.name}") },
      if (withIdeSettings) ConfigurableGroup("IDE") else null,
    ).toTypedArray()
}
