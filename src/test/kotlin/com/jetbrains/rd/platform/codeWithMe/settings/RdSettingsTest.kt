/*
 * Tests how settings pass between the host and a remote client. A SettingsController over a
 * project reads and writes local values. A lazy storage holds values pushed from the client,
 * looked up under plugin ids remapped through updatePluginIdMap. LazySerializedValue wraps either
 * bytes or a value and decodes bytes at most once. SerializationUtils logs failures at SEVERE and
 * returns null, but lets cancellation through.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.ide.settings.RemoteSettingInfoProvider
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.ProjectImpl
import com.intellij.platform.settings.ComponentNameTag
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.RawSettingSerializerDescriptor
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.platform.settings.SettingValueSerializer
import com.intellij.platform.settings.SettingsController
import com.intellij.util.application
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

class RdSettingsTest {
  private val local = PluginId.getId("local.plugin")
  /**
   * Builds a descriptor for the local plugin; it carries a component tag unless component is null,
   * which is what the remapping test varies.
   */
  private fun <T> descriptor(key: String, serializer: com.intellij.platform.settings.SettingSerializerDescriptor<T>, component: String? = "Comp") =
    SettingDescriptor(key, local, listOfNotNull(component?.let { ComponentNameTag(it) }), serializer)
  /**
   * The String serializer shared by most descriptors.
   */
  private val strings = SettingValueSerializer(serializer<String>())

  @Test
  fun `the host reads and writes through the registered controller, and reads what the client sends`() {
    val project = ProjectImpl("settings", null)
    val settings = SettingsController(project)
    val key = descriptor("Comp.size", strings)
    settings.setItem(key, "12")
    assertEquals("12", settings.getItem(key))

    // The storage behind the project's settings service, written directly to simulate what a
    // client sends.
    val storage = project.getService(LazyRdSettingsStorageService::class.java)!!.storage
    // With plugin local.plugin and component Comp mapped to client.plugin, key Comp.size is looked
    // up remotely as "client.plugin.Comp.size".
    storage.updatePluginIdMap(mapOf("local.plugin.Comp" to "client.plugin"))
    assertNull(settings.getItem(descriptor("Comp.unset", strings)))
    storage.putRemote("client.plugin.Comp.size", LazySerializedValue.fromBytes(SerializationUtils.serializeValue(key, "13")))
    // After the client value "13" arrives it is returned in place of the local "12".
    assertEquals("13", settings.getItem(key))
    // The same remote path works for JsonElement values, which are serialized first, and for raw
    // bytes, which come back unchanged.
    val json = descriptor("Comp.json", JsonElementSettingSerializerDescriptor)
    val element = buildJsonObject { put("a", JsonPrimitive(1)) }
    storage.putRemote("client.plugin.Comp.json", LazySerializedValue.fromBytes(SerializationUtils.serializeValue(json, element)))
    assertEquals(element, settings.getItem(json))
    val raw = descriptor("Comp.raw", RawSettingSerializerDescriptor)
    storage.putRemote("client.plugin.Comp.raw", LazySerializedValue.fromBytes(byteArrayOf(1, 2)))
    assertArrayEquals(byteArrayOf(1, 2), settings.getItem(raw))

    // Writing null clears what the controller returns, yet the storage still holds an entry for
    // the key.
    settings.setItem(key, null)
    assertNull(settings.getItem(key))
    assertNotNull(storage[key])

    // Direction is looked up by full setting name: the debuggers entry only comes from the
    // backend, while another XDebuggerSettings key starts from the frontend.
    assertEquals(RemoteSettingInfo.Direction.OnlyFromBackend, RemoteSettingInfoProvider.getInfo("XDebuggerSettings.debuggers")?.direction)
    assertEquals(RemoteSettingInfo.Direction.InitialFromFrontend, RemoteSettingInfoProvider.getInfo("XDebuggerSettings.other")?.direction)
  }

  @Test
  fun `plugin ids are remapped only for settings with a component name`() {
    val storage = LazySettingsStorage()
    // The "local.plugin.null" entry is not used for a descriptor without a component; that
    // descriptor resolves to the unmapped key.
    storage.updatePluginIdMap(mapOf("local.plugin.Comp" to "client.plugin", "local.plugin.null" to "wrong"))
    storage.putRemote("client.plugin.k", LazySerializedValue.fromValue("mapped"))
    storage.putRemote("local.plugin.k", LazySerializedValue.fromValue("local"))
    // With component Comp the key resolves to "client.plugin.k"; the descriptor passed to get only
    // drives decoding.
    assertEquals("mapped", storage[descriptor("k", strings)]!!.get(descriptor("k", strings)))
    assertEquals("local", storage[descriptor("k", strings, component = null)]!!.get(descriptor("k", strings)))
    // A component with no map entry falls back to "local.plugin.k".
    assertEquals("local", storage[descriptor("k", strings, component = "Other")]!!.get(descriptor("k", strings)))
  }

  @Test
  fun `bytes are deserialized once`() {
    var decoded = 0
    // A delegating serializer that counts deserialize calls.
    val counting = object : KSerializer<String> by serializer<String>() {
      override fun deserialize(decoder: Decoder): String = serializer<String>().deserialize(decoder).also { decoded++ }
    }
    val key = descriptor("k", SettingValueSerializer(counting))
    val value = LazySerializedValue.fromBytes(SerializationUtils.serializeValue(key, "v"))
    assertEquals("v", value.get(key))
    assertEquals("v", value.get(key))
    // Two gets decoded only once, so the value keeps its decoded result.
    assertEquals(1, decoded)
  }

  @Test
  fun `failed serialization is logged and gives null, cancellation is rethrown`() {
    val records = ArrayList<LogRecord>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { records += record }
      override fun flush() = Unit
      override fun close() = Unit
    }
    // Captures records from the logger category named after SerializationUtils.
    val log = java.util.logging.Logger.getLogger("#" + SerializationUtils::class.java.name)
    log.addHandler(handler)
    try {
      // Bytes the String serializer cannot decode give null and one SEVERE record.
      assertNull(SerializationUtils.deserializeValue(descriptor("k", strings), byteArrayOf(0x7f)))
      val failing = object : KSerializer<String> by serializer<String>() {
        override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: String) = throw IllegalStateException(value)
      }
      // A throwing serializer gives null and the second SEVERE record.
      assertNull(SerializationUtils.serializeValue(descriptor("k", SettingValueSerializer(failing)), "boom"))
      assertEquals(listOf(Level.SEVERE, Level.SEVERE), records.map { it.level })

      val cancelled = object : KSerializer<String> by serializer<String>() {
        override fun deserialize(decoder: Decoder): String = throw ProcessCanceledException()
      }
      val key = descriptor("k", SettingValueSerializer(cancelled))
      // ProcessCanceledException escapes instead of being logged, so the count stays at 2.
      assertThrows<ProcessCanceledException> { SerializationUtils.deserializeValue(key, SerializationUtils.serializeValue(key, "x")!!) }
      assertEquals(2, records.size)
    } finally {
      // Removing the handler keeps later tests from adding to records.
      log.removeHandler(handler)
    }
  }

  @Test
  fun `children are created for projects only`() {
    // createChild returns a controller for a project and null for the application.
    val controller = RdSettingsControllerImpl()
    assertTrue(controller.createChild(ProjectImpl("child", null)) is RdSettingsControllerImpl)
    assertNull(controller.createChild(application))
  }
}
