package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.components.Service
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.SettingDescriptor

/**
 * Keeps the settings of the application or of one project in a [LazySettingsStorage]; a setting it
 * does not hold is inapplicable.
 */
@Service(Service.Level.APP, Service.Level.PROJECT)
internal class LazyRdSettingsStorageService : RdSettingsStorageService() {
  val storage = LazySettingsStorage()

  override fun <T> getItem(key: SettingDescriptor<T>): GetResult<T?> {
    // Only a key the storage does not hold is inapplicable; a held value resolves through this
    // key.
    val value = storage[key] ?: return GetResult.inapplicable()
    return GetResult.resolved(value.get(key))
  }

  override fun <T> setItem(key: SettingDescriptor<T>, value: T?) {
    // Replaces whatever the storage held under the key.
    storage.put(key, LazySerializedValue.fromValue(value))
  }
}
