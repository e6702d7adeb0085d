package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

/**
 * Whether a port belongs to the user depends only on ForwardedPort.isInternal.
 */
object ForwardedPortUtil {
  /** A port that the IDE forwards for itself rather than for the user. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.isInternal
}
