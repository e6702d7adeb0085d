package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider

internal class HostnameSync(private val additionalInfo: GatewayAdditionalInfo, private val controlCenter: GatewayControlCenterProvider) {
  suspend fun syncHostnames() {
    // The short hostname and its length limit are only copied when the handler allows it
    if (UnattendedHostRemoteControlHandler.isShortHostnameSyncEnabled()) {
      additionalInfo.hostnameShort.set(controlCenter.getHostnameShort())
      additionalInfo.hostnameShortMaxLength.set(controlCenter.hostnameShortMaxLength)
    }
    additionalInfo.hostnameLong.set(controlCenter.getHostnameLong())
  }
}
