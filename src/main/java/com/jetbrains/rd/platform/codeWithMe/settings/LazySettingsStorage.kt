@file:JvmName("LazySettingsStorageKt")

package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.settings.SettingDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * One logger for the whole package, under the LazySettingsStorage category.
 */
internal val logger: Logger = Logger.getInstance(LazySettingsStorage::class.java)

/**
 * Stores values as raw byte array or deserialized value to avoid
 * deserialization of all values immediately.
 *
 * [get], [contains] and [put] map the pluginId of the descriptor;
 * [putRemote] takes an already computed effective key.
 */
class LazySettingsStorage {

  /**
   * All settings for the specific component or simple key value,
   * stored by their effective key.
   */
  private val storage = ConcurrentHashMap<String, LazySerializedValue>()

  /**
   * Keyed by "localPluginId.componentName", and swapped whole so that readers never see a partly
   * updated map.
   */
  private val pluginIdMap = AtomicReference<Map<String, String>>(emptyMap())

  private fun <T> SettingDescriptor<T>.getRemoteEffectiveKey(): String {
    val componentName = RdSettingsStorageService.getComponentName(this)
    val remotePluginId = getRemotePluginId(pluginId.idString, key, componentName)
    return RdSettingsStorageService.getEffectiveKey(key, remotePluginId)
  }

  /** replace the local pluginId with the one mapped for the component, if any */
  private fun getRemotePluginId(localPluginId: String, key: String, componentName: String?): String {
    // Without a component name no mapping key can be built, so the local pluginId is kept.
    if (componentName == null) {
      SettingsLogsUtils.traceForKey(logger, key) {
        "Can't replace pluginId because `componentName` is null for $localPluginId.$key"
      }
      return localPluginId
    }
    // If there is no mapping for this component, the local pluginId is used unchanged.
    return pluginIdMap.get()["$localPluginId.$componentName"] ?: localPluginId
  }

  internal operator fun get(key: SettingDescriptor<*>): LazySerializedValue? {
    val effectiveKey = key.getRemoteEffectiveKey()
    return storage[effectiveKey]
  }

  internal operator fun contains(key: SettingDescriptor<*>): Boolean {
    val effectiveKey = key.getRemoteEffectiveKey()
    return storage.containsKey(effectiveKey)
  }

  internal fun put(key: SettingDescriptor<*>, value: LazySerializedValue): LazySerializedValue? {
    val effectiveKey = key.getRemoteEffectiveKey()
    // Returns the value previously stored under the same effective key, or null if there was none.
    return storage.put(effectiveKey, value)
  }

  /**
   * The key is stored exactly as given, with no pluginId remapping.
   */
  internal fun putRemote(effectiveKey: String, value: LazySerializedValue) {
    storage[effectiveKey] = value
  }

  internal fun updatePluginIdMap(newMap: Map<String, String>) {
    pluginIdMap.set(newMap)
  }
}
