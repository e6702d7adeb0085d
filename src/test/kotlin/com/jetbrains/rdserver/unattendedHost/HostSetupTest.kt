/*
 * Tests unattended-host helpers. HostnameSync copies host names from the control-center provider
 * into a GatewayAdditionalInfo, leaving out the short name while the system property disables it.
 * The backend-location helpers create directories, link the IDE home and exit the application with
 * code 0.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class HostSetupTest {
  @Test
  fun `host names reach the additional info, the short one only when the handler allows it`() = runBlocking {
    val provider = GatewayControlCenterProvider.getInstance()
    val info = GatewayAdditionalInfo()
    // The property is cleared in finally, so the second sync runs with the default and fills in
    // the short name.
    System.setProperty("rdserver.sync.short.hostname", "false")
    try {
      HostnameSync(info, provider).syncHostnames()
      assertEquals(provider.getHostnameLong(), info.hostnameLong.value)
      assertNull(info.hostnameShort.value)
      assertNull(info.hostnameShortMaxLength.value)
    } finally {
      System.clearProperty("rdserver.sync.short.hostname")
    }
    // The same info object is reused; this sync fills the short-name fields.
    HostnameSync(info, provider).syncHostnames()
    assertEquals(provider.getHostnameShort(), info.hostnameShort.value)
    assertEquals(provider.hostnameShortMaxLength, info.hostnameShortMaxLength.value)
    // The short name fits within the maximum length and contains no dot.
    assertTrue(info.hostnameShort.value!!.length <= provider.hostnameShortMaxLength && '.' !in info.hostnameShort.value!!)
  }

  @Test
  fun `backend-location helpers create directories, link the IDE home and exit the application`(@TempDir dir: Path) {
    // Creates the nested dist/a directory and returns its path.
    val distribution = UnattendedRegisterBackendLocationStarterProcessExternalCommandLine2.createDirectories(dir.resolve("dist/a"))
    assertTrue(Files.isDirectory(distribution))
    val link = UnattendedRegisterBackendLocationStarterProcessExternalCommandLine3.createSymbolicLink(dir.resolve("home"), Path.of(PathManager.getHomePath()))
    // Real paths are compared, so the check holds even if the IDE home path itself goes through a
    // link.
    assertEquals(Path.of(PathManager.getHomePath()).toRealPath(), link.toRealPath())
    UnattendedRegisterBackendLocationStarterStart2.exitApplication()
    // The exit code future is already completed with 0.
    assertEquals(0, (application as ApplicationImpl).exitCode.getNow(null))
  }
}
