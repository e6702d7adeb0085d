package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

internal object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  /** Warns when the IDE home the host runs from does not exist. */
  fun checkPath() {
    val home = Path.of(PathManager.getHomePath())
    // Only warns; the host keeps running when the home is missing or is a plain file.
    if (!Files.isDirectory(home)) {
      logger.warn("The IDE home $home is not a directory")
    }
  }
}
