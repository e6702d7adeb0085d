/*
 * Reads and writes settings through an optional storage service that subclasses supply. When there
 * is no service, both calls answer inapplicable. Child controllers are made only for Project
 * containers, through createProjectController.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.DelegatedSettingsController
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.SetResult
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.util.application

internal abstract class RdSettingsController(
  protected val project: Project?
) : DelegatedSettingsController {

  /**
   * When this is null, getItem reports inapplicable and setItem stores nothing.
   */
  abstract val storageService: RdSettingsStorageService?

  abstract fun createProjectController(project: Project): DelegatedSettingsController

  /**
   * Gives the project when one was passed in, otherwise the application.
   */
  protected val componentManager: ComponentManager
    get() = project ?: application

  override fun <T> getItem(key: SettingDescriptor<T>): GetResult<T?> {
    return storageService?.getItem(key) ?: GetResult.inapplicable()
  }

  // Reports inapplicable both with and without a storage service; the value is still stored when one exists
  override fun <T> setItem(key: SettingDescriptor<T>, value: T?): SetResult {
    storageService?.setItem(key, value) ?: return SetResult.inapplicable()
    return SetResult.inapplicable()
  }

  override fun createChild(container: ComponentManager): DelegatedSettingsController? {
    // Only a Project container gets a child controller; any other container is logged as an error
    // and gets null.
    when (container) {
      is Project -> {
        return createProjectController(container)
      }
    }

    logger.error("Failed to create a child settings controller for a container: $container")
    return null
  }

}
