package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.util.reactive.Property
import java.net.InetAddress

/** What the host tells the client about itself besides the connection. */
@Service
class GatewayAdditionalInfo {
  /**
   * Each value starts null until something sets it.
   */
  val hostnameLong = Property<String?>(null)
  val hostnameShort = Property<String?>(null)
  val hostnameShortMaxLength = Property<Int?>(null)

  companion object {
    fun getInstance(): GatewayAdditionalInfo = application.service()
  }
}

/** The host names the control centre reports. */
interface GatewayControlCenterProvider {
  suspend fun getHostnameLong(): String
  suspend fun getHostnameShort(): String
  val hostnameShortMaxLength: Int

  companion object {
    fun getInstance(): GatewayControlCenterProvider = application.service()
  }
}

/** Reports this machine's names: the fully qualified one, and the first label of it. */
class LocalGatewayControlCenterProvider : GatewayControlCenterProvider {
  /**
   * Resolving the local host name may block on a name lookup.
   */
  override suspend fun getHostnameLong(): String = InetAddress.getLocalHost().canonicalHostName

  /**
   * First label only, cut to the limit, e.g. build-01.example.com gives build-01.
   */
  override suspend fun getHostnameShort(): String = InetAddress.getLocalHost().hostName.substringBefore('.').take(hostnameShortMaxLength)

  /** The longest label a host name may have. */
  override val hostnameShortMaxLength: Int = 63
}
