package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.SettingDescriptor

/**
 * Backing store for RdSettingsController; setItem reports no outcome to the caller.
 */
internal abstract class RdSettingsStorageService {

  abstract fun <T> getItem(key: SettingDescriptor<T>): GetResult<T?>

  abstract fun <T> setItem(key: SettingDescriptor<T>, value: T?)

}

private val logger = logger<RdSettingsStorageService>()
