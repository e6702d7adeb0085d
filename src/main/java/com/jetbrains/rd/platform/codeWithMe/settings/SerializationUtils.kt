/*
 * Converts setting values to and from bytes, with the encoding chosen by the descriptor's
 * serializer kind. Raw values pass through as byte arrays. JSON element values are written as JSON
 * text inside a CBOR string. Any other value goes through its own serializer into CBOR. In both
 * directions a failure is logged and gives null, while cancellation is rethrown.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.RawSettingSerializerDescriptor
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.platform.settings.SettingValueSerializer
import com.intellij.util.ExceptionUtilRt
import java.util.concurrent.CancellationException
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

internal object SerializationUtils {

  /**
   * Keys in stored data that the target serializer does not know are skipped rather than failing
   * decoding.
   */
  private val cbor = Cbor {
    ignoreUnknownKeys = true
  }

  internal fun <T : Any> serializeValue(key: SettingDescriptor<T>, value: T): ByteArray? {
    return runCatching {
      @Suppress("UNCHECKED_CAST")
      when (val serializer = key.serializer) {
        is RawSettingSerializerDescriptor -> {
          // With a raw descriptor the value must already be a byte array.
          value as ByteArray
        }
        is JsonElementSettingSerializerDescriptor -> {
          // The JSON is rendered to text first and then CBOR-encoded as a string, so
          // deserializeValue has to decode a string before parsing it.
          val jsonString = Json.encodeToString(JsonElement.serializer(), value as JsonElement)
          cbor.encodeToByteArray(stringSerializer, jsonString)
        }
        else -> {
          serializer as SettingValueSerializer<T>
          cbor.encodeToByteArray(serializer.serializer, value)
        }
      }
    }.onFailure { e ->
      if (e is ProcessCanceledException || e is CancellationException) {
        throw ExceptionUtilRt.addRethrownStackAsSuppressed(e)
      }
      logger.error("Failed to serialize value, key=${key.key}, pluginId=${key.pluginId.idString}, valueClass: ${value.javaClass}", e)
    }.getOrNull()
  }

  internal fun <T> deserializeValue(key: SettingDescriptor<T>, value: ByteArray): T? {
    return runCatching {
      @Suppress("UNCHECKED_CAST")
      when (val serializer = key.serializer) {
        is RawSettingSerializerDescriptor -> {
          value as T
        }
        is JsonElementSettingSerializerDescriptor -> {
          val jsonString = cbor.decodeFromByteArray(stringSerializer, value)
          Json.parseToJsonElement(jsonString) as T
        }
        else -> {
          serializer as SettingValueSerializer<T>
          cbor.decodeFromByteArray(serializer.serializer, value)
        }
      }
    }.onFailure { e ->
      if (e is ProcessCanceledException || e is CancellationException) {
        throw ExceptionUtilRt.addRethrownStackAsSuppressed(e)
      }
      logger.error("Failed to deserialize a value, key=$key, value=$value", e)
    }.getOrNull()
  }

  private val logger = logger<SerializationUtils>()

  /**
   * In publication mode, concurrent first uses may each build a serializer, but only one of them
   * is kept.
   */
  private val stringSerializer by lazy(mode = LazyThreadSafetyMode.PUBLICATION) {
    serializer<String>()
  }

}
