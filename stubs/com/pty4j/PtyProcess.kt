// Stand-in for the pseudo-terminal library: a process on a pseudo-terminal, made by util-linux `script`.
package com.pty4j

import com.jediterm.core.util.TermSize
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

abstract class PtyProcess : Process() {
  abstract fun setWinSize(size: TermSize)
}

class PtyProcessBuilder(private val command: List<String>, private val environment: Map<String, String>, private val directory: String?) {
  /** Starts the command with [size] on a new pseudo-terminal; output and errors come on one stream. */
  fun start(size: TermSize): PtyProcess {
    val shellCommand = "stty cols ${size.columns} rows ${size.rows}; exec " + command.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
    val builder = ProcessBuilder("script", "-qfec", shellCommand, "/dev/null").redirectErrorStream(true)
    builder.environment().putAll(environment)
    directory?.let { builder.directory(File(it)) }
    return ScriptPtyProcess(builder.start())
  }

  private class ScriptPtyProcess(private val process: Process) : PtyProcess() {
    override fun getOutputStream(): OutputStream = process.outputStream
    override fun getInputStream(): InputStream = process.inputStream
    override fun getErrorStream(): InputStream = process.errorStream
    override fun waitFor(): Int = process.waitFor()
    override fun exitValue(): Int = process.exitValue()
    override fun destroy() = process.descendants().forEach { it.destroy() }.also { process.destroy() }
    override fun isAlive(): Boolean = process.isAlive
    /**
     * Here this is the pid of `script`, with the command as its child, unlike pty4j, where it is
     * the command's own.
     */
    override fun pid(): Long = process.pid()
    override fun toHandle(): ProcessHandle = process.toHandle()

    /** Resizes the pseudo-terminal that the command's standard input is on. */
    override fun setWinSize(size: TermSize) {
      val child = process.toHandle().children().findFirst().orElse(null) ?: return
      val tty = Files.readSymbolicLink(Path.of("/proc/${child.pid()}/fd/0")).toString()
      ProcessBuilder("stty", "-F", tty, "cols", size.columns.toString(), "rows", size.rows.toString()).start().waitFor()
    }
  }
}
