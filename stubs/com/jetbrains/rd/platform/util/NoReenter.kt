// Stand-in for the maker's platform utilities: a block that does not run again while it runs on this thread.
package com.jetbrains.rd.platform.util

private val entered = ThreadLocal.withInitial { HashSet<Any>() }

fun noReenter(lock: Any, block: () -> Unit) {
  val locks = entered.get()
  if (!locks.add(lock)) return
  try {
    block()
  } finally {
    locks.remove(lock)
  }
}
