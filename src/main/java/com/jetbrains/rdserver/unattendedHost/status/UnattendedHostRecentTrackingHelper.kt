package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Keeps the host's status file fresh, so tools that list recent hosts see this one as running. */
object UnattendedHostRecentTrackingHelper {
  private const val RENEW_PERIOD_MS = 60_000L
  private var renewal: ScheduledFuture<*>? = null

  /** Writes the status file now and then every minute; once started, later calls do nothing. */
  @Synchronized
  fun startCommonStatusRenewal() {
    // Only one renewal ever runs; later calls return here.
    if (renewal != null) return
    // A daemon thread, so the renewal never keeps the process alive.
    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "host status renewal").apply { isDaemon = true } }
    renewal = executor.scheduleAtFixedRate({
      val file = PathManager.getSystemDir().resolve("unattended-host.status")
      Files.createDirectories(file.parent)
      // The file holds the process id and the time of writing in milliseconds, separated by a
      // space.
      Files.writeString(file, "${ProcessHandle.current().pid()} ${System.currentTimeMillis()}")
    }, 0, RENEW_PERIOD_MS, TimeUnit.MILLISECONDS)
  }
}
