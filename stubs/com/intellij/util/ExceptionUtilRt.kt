// Stand-in for the host's exception helpers.
package com.intellij.util

object ExceptionUtilRt {
  /** Adds the stack of the place that rethrows [throwable] to it, as a suppressed exception. */
  @JvmStatic
  fun <T : Throwable> addRethrownStackAsSuppressed(throwable: T): T =
    throwable.apply { addSuppressed(Throwable("Rethrown at")) }
}
