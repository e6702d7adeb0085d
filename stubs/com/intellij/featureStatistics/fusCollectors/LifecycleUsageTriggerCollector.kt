// Stand-in for the host's usage statistics of the IDE's lifecycle: with no statistics service, a start is not recorded.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() = Unit
}
