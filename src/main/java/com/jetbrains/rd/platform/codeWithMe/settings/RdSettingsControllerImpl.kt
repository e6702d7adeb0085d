package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.project.Project
import com.intellij.platform.settings.DelegatedSettingsController

/**
 * The settings controller that the host creates; its project children use the project's storage.
 */
internal class RdSettingsControllerImpl(project: Project? = null) : RdSettingsController(project) {
  /**
   * Looked up on this controller's component manager, so a project controller reaches the
   * project's storage.
   */
  override val storageService: RdSettingsStorageService?
    get() = componentManager.getService(LazyRdSettingsStorageService::class.java)

  override fun createProjectController(project: Project): DelegatedSettingsController = RdSettingsControllerImpl(project)
}
