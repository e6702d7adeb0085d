// Stand-in for the host's helper that runs a block in a telemetry span.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT

inline fun <T> span(name: String, block: () -> T): T {
  val span = TelemetryManager.getTracer(RDCT).spanBuilder(name).startSpan()
  try {
    return span.makeCurrent().use { block() }
  } finally {
    span.end()
  }
}
