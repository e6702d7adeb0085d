package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.ide.settings.RemoteSettingInfoProvider

/**
 * Keys are either a whole component name or "Component.property", so a component can use one
 * direction while one of its properties uses another.
 */
internal class DefaultRemoteSettingInfoProvider : RemoteSettingInfoProvider {
  override fun getRemoteSettingsInfo(): Map<String, RemoteSettingInfo> {
    // A new map is built on every call. If a key were listed twice, mapOf would keep only the last
    // entry. For example, "MarkdownSettings" is InitialFromBackend but "MarkdownSettings.fontSize"
    // is InitialFromFrontend, and "XDebuggerSettings.debuggers" is OnlyFromBackend under a
    // component that is InitialFromFrontend.
    return mapOf(
      "MarkdownSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromBackend), // fetch from backend on start
      "MarkdownSettings.fontSize" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // flush from frontend on start
      "MarkdownExtensionsSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // flush all from frontend on start
      "MarkdownCodeInsightSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // flush from frontend on start
      "NotificationConfiguration" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // flush configuration from frontend on start
      "ConsoleFoldingSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // flush settings from frontend on start
      "XDebuggerSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend),
      "XDebuggerSettings.debuggers" to RemoteSettingInfo(RemoteSettingInfo.Direction.OnlyFromBackend), // frontend shouldn't change debuggers in any way
      "GeneralSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // flush from frontend on start
      "UISettings.CONSOLE_COMMAND_HISTORY_LIMIT" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // changing history limit only from frontend
      "UISettings.OVERRIDE_CONSOLE_CYCLE_BUFFER_SIZE" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // changing buffer size only from frontend
      "UISettings.CONSOLE_CYCLE_BUFFER_SIZE_KB" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // changing buffer size only from frontend
      "UISettings.SORT_LOOKUP_ELEMENTS_LEXICOGRAPHICALLY" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // changing from frontend
      "com-intellij-ide-ui-customization-CustomActionsSchema" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend), // changing from frontend
      "CodeInsightSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend, true), // frontend should be the owner for insight settings
      "EditorSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromFrontend, true), // frontend should be the owner for editor settings
      "ReaderModeSettings" to RemoteSettingInfo(RemoteSettingInfo.Direction.InitialFromBackend, true), // reader mode settings are taken from the backend on start
      "LocalizationStateService" to RemoteSettingInfo(RemoteSettingInfo.Direction.DoNotSynchronize) // localization state is not synchronized
    )
  }
}
