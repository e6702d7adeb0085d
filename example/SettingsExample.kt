/*
 * Writes a string setting through a SettingsController and reads it back. It then plays the
 * client's side: it maps the component to the client's plugin id, puts serialized string, JSON and
 * raw-byte values into the lazy Rd settings storage under the client's effective keys, and reads
 * each back through the same controller. It ends by writing null and printing the sync direction
 * of any extra keys.
 */
package example

import com.intellij.ide.settings.RemoteSettingInfoProvider
import com.intellij.openapi.extensions.PluginId
import com.intellij.platform.settings.ComponentNameTag
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.RawSettingSerializerDescriptor
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.platform.settings.SettingValueSerializer
import com.intellij.platform.settings.SettingsController
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.settings.LazyRdSettingsStorageService
import com.jetbrains.rd.platform.codeWithMe.settings.LazySerializedValue
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService
import com.jetbrains.rd.platform.codeWithMe.settings.SerializationUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * The host writes and reads settings through the plug-in's controllers, and the client sends values
 * as bytes: `<component> <property> <value> <client plugin id> [key to show the direction of ...]`.
 */
fun main(args: Array<String>) {
  // At least four arguments are needed; with fewer, the destructuring throws.
  val (component, property, value, clientPluginId) = args
  val settings = SettingsController()
  val local = PluginId.getId("com.example.local")
  // Every descriptor's key is component.name, owned by the local plugin and tagged with the
  // component.
  fun <T> descriptor(name: String, serializer: com.intellij.platform.settings.SettingSerializerDescriptor<T>) =
    SettingDescriptor("$component.$name", local, listOf(ComponentNameTag(component)), serializer)

  val text = descriptor(property, SettingValueSerializer(serializer<String>()))
  settings.setItem(text, value)
  println("written and read back: ${settings.getItem(text)}")

  // The client's side: it stores the component under its own plugin id and sends serialized bytes.
  val storage = application.getService(LazyRdSettingsStorageService::class.java)!!.storage
  // The map's key joins the local plugin id and the component, matching the descriptors built
  // above.
  storage.updatePluginIdMap(mapOf("${local.idString}.$component" to clientPluginId))
  fun <T : Any> send(key: SettingDescriptor<T>, sent: T) = storage.putRemote(
    RdSettingsStorageService.getEffectiveKey(key.key, clientPluginId),
    LazySerializedValue.fromBytes(SerializationUtils.serializeValue(key, sent)))
  send(text, "$value from client")
  println("client's value: ${settings.getItem(text)}")
  val json = descriptor("$property.json", JsonElementSettingSerializerDescriptor)
  // The value goes into the JSON text as is, so a value containing a double quote or a backslash
  // makes parseToJsonElement throw.
  send(json, Json.parseToJsonElement("""{"$property": "$value"}"""))
  println("client's JSON: ${settings.getItem(json)}")
  val raw = descriptor("$property.raw", RawSettingSerializerDescriptor)
  send(raw, value.toByteArray())
  println("client's bytes: ${settings.getItem(raw)?.toList()}")

  settings.setItem(text, null)
  println("null written and read back: ${settings.getItem(text)}")

  // Arguments after the fourth are keys whose direction is looked up; when getInfo gives null,
  // null is printed.
  for (key in args.drop(4)) {
    println("direction of $key: ${RemoteSettingInfoProvider.getInfo(key)?.direction}")
  }
}
