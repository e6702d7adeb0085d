// Stand-in for the host's settings controller: asks the registered controllers in turn, then its own store.
package com.intellij.platform.settings

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class SettingsController(container: ComponentManager? = null) {
  private val controllers = EP_NAME.extensionList.let { list ->
    if (container is Project) list.mapNotNull { it.createChild(container) } else list
  }
  private val ownStore = ConcurrentHashMap<String, Any>()

  fun <T> getItem(key: SettingDescriptor<T>): T? {
    for (controller in controllers) {
      val result = controller.getItem(key)
      if (result.isResolved) return result.get
    }
    @Suppress("UNCHECKED_CAST")
    return ownStore[storeKey(key)] as T?
  }

  fun <T> setItem(key: SettingDescriptor<T>, value: T?) {
    for (controller in controllers) {
      if (controller.setItem(key, value) != SetResult.inapplicable()) return
    }
    if (value == null) ownStore.remove(storeKey(key)) else ownStore[storeKey(key)] = value
  }

  private fun storeKey(key: SettingDescriptor<*>) = key.pluginId.idString + "." + key.key

  companion object {
    val EP_NAME = ExtensionPointName<DelegatedSettingsController>("com.intellij.settingsController")
  }
}
