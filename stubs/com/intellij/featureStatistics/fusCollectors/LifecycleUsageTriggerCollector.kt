// Stand-in for the host's usage statistics of the IDE's lifecycle: counts the starts.
package com.intellij.featureStatistics.fusCollectors

import java.util.concurrent.atomic.AtomicInteger

object LifecycleUsageTriggerCollector {
  val ideStarts = AtomicInteger()

  fun onIdeStart() {
    ideStarts.incrementAndGet()
  }
}
