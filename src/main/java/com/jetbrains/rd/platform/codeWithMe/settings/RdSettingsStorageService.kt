package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.platform.settings.ComponentNameTag
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.SettingDescriptor

/**
 * Backing store for RdSettingsController; setItem reports no outcome to the caller.
 */
internal abstract class RdSettingsStorageService {

  abstract fun <T> getItem(key: SettingDescriptor<T>): GetResult<T?>

  abstract fun <T> setItem(key: SettingDescriptor<T>, value: T?)

  companion object {
    /** The component that the setting belongs to, named by its tag; null when it has none. */
    fun getComponentName(descriptor: SettingDescriptor<*>): String? =
      descriptor.tags.firstNotNullOfOrNull { (it as? ComponentNameTag)?.componentName }

    /** The key that a setting is stored under for a plugin id. */
    fun getEffectiveKey(key: String, pluginId: String): String = "$pluginId.$key"
  }
}
