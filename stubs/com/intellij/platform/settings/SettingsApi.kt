// Stand-in for the host's settings API: descriptors, serializer kinds, tags, results and delegated controllers.
package com.intellij.platform.settings

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.PluginId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/** A mark on a setting. */
interface SettingTag

/** Names the persistent component that a setting belongs to. */
data class ComponentNameTag(val componentName: String) : SettingTag

/** How a setting's value becomes bytes. */
sealed interface SettingSerializerDescriptor<T>

/** The value is a ByteArray, stored as it is. */
data object RawSettingSerializerDescriptor : SettingSerializerDescriptor<ByteArray>

/** The value is a JsonElement. */
data object JsonElementSettingSerializerDescriptor : SettingSerializerDescriptor<JsonElement>

/** The value is serialized with a kotlinx serializer. */
class SettingValueSerializer<T>(val serializer: KSerializer<T>) : SettingSerializerDescriptor<T>

class SettingDescriptor<T>(
  val key: String,
  val pluginId: PluginId,
  val tags: Collection<SettingTag>,
  val serializer: SettingSerializerDescriptor<T>,
) {
  override fun toString(): String = "SettingDescriptor(key=$key, pluginId=${pluginId.idString}, tags=$tags)"
}

/** A controller's answer to a read: the value when it resolved the setting, or inapplicable. */
class GetResult<T> private constructor(val get: T?, val isResolved: Boolean) {
  companion object {
    fun <T> inapplicable(): GetResult<T> = GetResult(null, false)
    fun <T> resolved(value: T?): GetResult<T> = GetResult(value, true)
  }
}

/** A controller's answer to a write. */
class SetResult private constructor() {
  companion object {
    private val INAPPLICABLE = SetResult()
    fun inapplicable(): SetResult = INAPPLICABLE
  }
}

/** A plug-in's controller, asked before the host's own storage. */
interface DelegatedSettingsController {
  fun <T> getItem(key: SettingDescriptor<T>): GetResult<T?>
  fun <T> setItem(key: SettingDescriptor<T>, value: T?): SetResult
  fun createChild(container: ComponentManager): DelegatedSettingsController?
}
