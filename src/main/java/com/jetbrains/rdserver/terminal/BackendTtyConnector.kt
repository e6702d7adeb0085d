/*
 * Forwards every terminal call to the wrapped connector and publishes what it reads and its
 * closing through signals. These signals are tied to a lifetime nested in the project's. Each
 * successful read is encoded as UTF-8 bytes and fired on output. close shuts the wrapped connector
 * at once, then later on the EDT fires closed and ends the lifetime. sessionId stays null until
 * bindTerminal sets it.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.util.application
import com.intellij.util.io.toByteArray
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import org.jetbrains.plugins.terminal.ProxyTtyConnector

internal open class BackendTtyConnector(project: Project, override val connector: TtyConnector) : ProxyTtyConnector {
  private val lifetimeDef = project.defineNestedLifetime()

  var sessionId: String? = null
    set(value) {
      // Replacing one non-null id with a different one logs an error but is still applied. Setting
      // null, or the same id again, is silent.
      if (field != null && value != null && field != value) {
        LOG.error("Terminal already has $field as session id, force reset session id to $value")
      }
      field = value
    }
  val output = Signal<List<Byte>>()

  val closed = Signal<Unit>()

  val lifetime: Lifetime = lifetimeDef.lifetime

  override fun close() {
    // Close the underlying connector first, then notify listeners and terminate the lifetime later on the EDT
    connector.close()

    application.invokeLater {
      // A repeated close, or a close after the project lifetime has ended, finds the lifetime dead
      // and fires nothing.
      if (lifetime.isNotAlive) return@invokeLater

      closed.fire()
      lifetimeDef.terminate()
    }
  }

  override fun resize(termSize: TermSize) = connector.resize(termSize)

  override fun getName(): String = connector.name

  override fun isConnected(): Boolean = connector.isConnected

  override fun waitFor(): Int = connector.waitFor()

  override fun ready(): Boolean = connector.ready()

  override fun write(bytes: ByteArray) = connector.write(bytes)

  override fun write(string: String) = connector.write(string)

  override fun read(buf: CharArray, offset: Int, length: Int): Int = connector.read(buf, offset, length).also { res ->
    if (res > 0) {
      // Only the res chars read from offset are encoded. For example, one 'é' becomes two bytes,
      // so the output can have more bytes than the returned char count.
      val buffer = Charsets.UTF_8.encode(buf.concatToString(offset, offset + res)).toByteArray().toList()
      output.fire(buffer)
    }
  }
}
