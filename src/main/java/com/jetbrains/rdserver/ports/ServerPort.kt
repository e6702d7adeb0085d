package com.jetbrains.rdserver.ports

/** The ports a server may listen on, tried in order. */
interface ServerPort {
  val candidates: IntRange
}

data class FixedServerPort(val port: Int) : ServerPort {
  /**
   * A single candidate, so a busy port fails the bind instead of moving on.
   */
  override val candidates: IntRange get() = port..port
}

object DefaultServerPorts {
  /** The first free port of a small range. */
  val DEFAULT: ServerPort = object : ServerPort {
    // Ten ports, 5990 to 5999 inclusive.
    override val candidates: IntRange = 5990..5999
    override fun toString() = "DefaultServerPorts.DEFAULT($candidates)"
  }
}
