/*
 * Holds one setting either as serialized bytes or as an already decoded value, decoding the bytes
 * on the first get and caching the result while dropping the bytes. A private marker object stands
 * for a stored null.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.platform.settings.SettingDescriptor

/**
 * This class knows how to lazily deserialize the values from [bytes].
 */
class LazySerializedValue private constructor(
  @Volatile private var bytes: ByteArray?,
  @Volatile private var value: Any?
) {

  fun <T> get(key: SettingDescriptor<T>): T? {
    val value = value
    if (value != null) {
      @Suppress("UNCHECKED_CAST")
      return if (value !== NULL_MARKER) value as? T else null
    } else {
      val bytes = this.bytes
      // Bytes are null here when another thread has already decoded and cleared them, or when
      // built from null bytes, so the value is read again.
      if (bytes == null) {
        val valueAfter = this.value
        @Suppress("UNCHECKED_CAST")
        return if (valueAfter !== NULL_MARKER) valueAfter as? T else null
      }
      val result = bytes.let { SerializationUtils.deserializeValue(key, it) }
      this.value = result
      this.bytes = null
      return result
    }
  }

  companion object {
    fun fromBytes(bytes: ByteArray?) = LazySerializedValue(bytes, null)

    fun fromValue(initialValue: Any?) = LazySerializedValue(null, initialValue ?: NULL_MARKER)

    private val NULL_MARKER = Any()
  }
}
