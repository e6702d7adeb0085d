@file:JvmName("LazySettingsStorageKt")

package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.Logger

/**
 * One logger for the whole package, under the LazySettingsStorage category.
 */
internal val logger: Logger = Logger.getInstance(LazySettingsStorage::class.java)
