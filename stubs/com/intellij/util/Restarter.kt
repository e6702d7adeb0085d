// Stand-in for the host's restarter: with no restart, the arguments to restart with are not kept.
package com.intellij.util

object Restarter {
  @JvmStatic
  fun setMainAppArgs(args: List<String>) = Unit
}
