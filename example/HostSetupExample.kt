package example

import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.HostnameSync
import com.jetbrains.rdserver.unattendedHost.UnattendedRegisterBackendLocationStarterProcessExternalCommandLine2
import com.jetbrains.rdserver.unattendedHost.UnattendedRegisterBackendLocationStarterProcessExternalCommandLine3
import com.jetbrains.rdserver.unattendedHost.UnattendedRegisterBackendLocationStarterStart2
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

/**
 * The host's set-up: `<short host name sync: true|false> <distribution directory> <link path>`.
 * Copies the control centre's host names into the additional info, creates the directory, links the
 * path to the IDE home (-Didea.home.path, else the current directory) and exits the application.
 */
fun main(args: Array<String>) {
  // Set before the sync runs, so the sync sees the choice between short and long host names.
  System.setProperty("rdserver.sync.short.hostname", args[0])
  val info = GatewayAdditionalInfo.getInstance()
  runBlocking { HostnameSync(info, GatewayControlCenterProvider.getInstance()).syncHostnames() }
  println("host names: long=${info.hostnameLong.value}, short=${info.hostnameShort.value}, short max length=${info.hostnameShortMaxLength.value}")

  val distribution = UnattendedRegisterBackendLocationStarterProcessExternalCommandLine2.createDirectories(Path.of(args[1]))
  println("created $distribution")
  // The home path comes from -Didea.home.path, else the current directory, as the file comment
  // says.
  val link = UnattendedRegisterBackendLocationStarterProcessExternalCommandLine3.createSymbolicLink(Path.of(args[2]), Path.of(PathManager.getHomePath()))
  // toRealPath follows the link, so this prints its target.
  println("linked $link -> ${link.toRealPath()}")
  UnattendedRegisterBackendLocationStarterStart2.exitApplication()
  // Read after exitApplication, so this is the exit code that call recorded.
  println("application exited with code ${(application as ApplicationImpl).exitCode.get()}")
}
