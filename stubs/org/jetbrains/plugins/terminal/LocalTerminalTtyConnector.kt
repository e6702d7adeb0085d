// Stand-in for the terminal plug-in's connector to a local shell process: its output as text, its input as bytes.
package org.jetbrains.plugins.terminal

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.pty4j.PtyProcess
import java.nio.charset.Charset

open class LocalTerminalTtyConnector(val process: PtyProcess, private val charset: Charset) : TtyConnector {
  private val reader = process.inputStream.reader(charset)

  override fun read(buf: CharArray, offset: Int, length: Int): Int = reader.read(buf, offset, length)

  override fun write(bytes: ByteArray) = process.outputStream.run { write(bytes); flush() }

  override fun write(string: String) = write(string.toByteArray(charset))

  override fun isConnected(): Boolean = process.isAlive

  override fun waitFor(): Int = process.waitFor()

  override fun ready(): Boolean = reader.ready()

  override fun getName(): String = "Local"

  override fun close() = process.destroy()

  override fun resize(termSize: TermSize) = process.setWinSize(termSize)
}
