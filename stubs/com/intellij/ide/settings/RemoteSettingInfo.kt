// Stand-in for the host's description of how a setting synchronises between host and client.
package com.intellij.ide.settings

import com.intellij.openapi.extensions.ExtensionPointName

data class RemoteSettingInfo(val direction: Direction, val isForced: Boolean = false) {
  enum class Direction { InitialFromBackend, InitialFromFrontend, OnlyFromBackend, DoNotSynchronize }
}

interface RemoteSettingInfoProvider {
  fun getRemoteSettingsInfo(): Map<String, RemoteSettingInfo>

  companion object {
    val EP_NAME = ExtensionPointName<RemoteSettingInfoProvider>("com.intellij.rdct.remoteSettingProvider")

    /** The info for a key, else for its component (the part before the first dot). */
    fun getInfo(key: String): RemoteSettingInfo? = EP_NAME.extensionList.firstNotNullOfOrNull {
      val infos = it.getRemoteSettingsInfo()
      infos[key] ?: infos[key.substringBefore('.')]
    }
  }
}
