/*
 * Writes text into an RdTerminalSession's output signal as bytes, encoded in the JVM default
 * charset.
 */
package com.jetbrains.rdserver.terminal

import com.jetbrains.codeWithMe.model.RdTerminalSession
import java.nio.charset.Charset

internal fun RdTerminalSession.write(text: String) = output.fire(text.encode())


internal fun String.encode(): List<Byte> = Charset.defaultCharset().encode(this)
  .let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) }.toList() }
