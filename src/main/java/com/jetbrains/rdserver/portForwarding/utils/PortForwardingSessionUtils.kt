package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object PortForwardingSessionUtils {
  class PortForwardingSessionData(val watcher: ProcessPortsWatcher, val session: SessionPortForwarding)

  /**
   * Watches the TCP ports that the process [pid] and its descendants listen on, for a remote client;
   * a local session needs no forwarding and gets null. With [forwardImmediately] the first scan runs
   * at once, else after the first delay.
   */
  fun setupPortForwardingSession(lifetime: Lifetime, appSession: ClientAppSession, pid: Long, label: String, forwardImmediately: Boolean): PortForwardingSessionData? {
    /**
     * No session or watcher is made for a local client, and the lifetime gets no handler.
     */
    if (appSession.isLocal) return null
    val session = SessionPortForwarding(label)
    /**
     * Each scan replaces the whole list of listening ports that the client sees.
     */
    val watcher = ProcessPortsWatcher(pid) { session.listeningPorts.set(it) }
    /**
     * Once the lifetime ends no scan is scheduled; a scan already running still reports once.
     */
    lifetime.onTermination { watcher.stop() }
    if (forwardImmediately) watcher.scanNow() else watcher.resetDelay()
    return PortForwardingSessionData(watcher, session)
  }

  /**
   * Scans the ports after a delay that doubles after each scan, from [MIN_DELAY_MS] up to
   * [MAX_DELAY_MS]; [resetDelay] brings it back to the shortest. Once stopped, it schedules nothing.
   */
  class ProcessPortsWatcher(private val pid: Long, private val onPorts: (List<Int>) -> Unit) {
    /**
     * A negative delay marks the watcher as stopped; every path that schedules checks it first.
     */
    private var delay = MIN_DELAY_MS
    private var next: ScheduledFuture<*>? = null

    @Synchronized
    fun resetDelay() {
      if (delay < 0) return
      delay = MIN_DELAY_MS
      schedule()
    }

    @Synchronized
    fun stop() {
      next?.cancel(false)
      next = null
      // -1 is the stop mark that resetDelay and scanNow test before scheduling.
      delay = -1
    }

    fun scanNow() {
      // Runs outside the lock so a slow /proc read never blocks stop or resetDelay.
      onPorts(listeningPorts(pid))
      synchronized(this) {
        if (delay < 0) return
        // After a reset the waits are 200, 400, 800, 1600, 3200 and 6400 ms, then 10000 on every
        // later scan.
        delay = minOf(delay * 2, MAX_DELAY_MS)
        schedule()
      }
    }

    private fun schedule() {
      // Called only under the watcher's lock; cancelling the pending scan keeps at most one
      // queued, and false lets a running one finish.
      next?.cancel(false)
      next = scheduler.schedule({ scanNow() }, delay, TimeUnit.MILLISECONDS)
    }
  }

  const val MIN_DELAY_MS = 200L
  const val MAX_DELAY_MS = 10_000L

  /**
   * One daemon thread serves every watcher, so scans run one at a time and never keep the JVM
   * alive.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "port watcher").apply { isDaemon = true } }

  /** The TCP ports in LISTEN state whose sockets the process or its descendants hold, from /proc. */
  fun listeningPorts(pid: Long): List<Int> {
    // A process that has already exited yields no ports.
    val handle = ProcessHandle.of(pid).orElse(null) ?: return emptyList()
    // Descendants are taken at scan time; a child started later is found by the next scan.
    val inodes = (sequenceOf(handle) + handle.descendants().toList()).flatMap { process ->
      File("/proc/${process.pid()}/fd").listFiles().orEmpty().asSequence().mapNotNull {
        // Keeps only socket links, e.g. socket:[12345] gives 12345; vanished or non-socket links
        // are dropped.
        runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull()?.removeSurrounding("socket:[", "]")?.takeIf { link -> link.all(Char::isDigit) }
      }
    }.toSet()
    // IPv4 and IPv6 tables; a missing table reads as empty, and the first line is the header.
    return listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { table ->
      runCatching { Files.readAllLines(Path.of(table)) }.getOrDefault(emptyList()).drop(1).mapNotNull { line ->
        val columns = line.trim().split(Regex("\\s+"))
        // Column 3 is the state (0A is LISTEN), column 9 the inode, column 1 address:port in hex,
        // e.g. 0100007F:1F90 gives 8080.
        if (columns.size > 9 && columns[3] == "0A" && columns[9] in inodes) columns[1].substringAfter(':').toInt(16) else null
      }
    }.distinct().sorted()
  }
}
