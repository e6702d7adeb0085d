package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress

/** An option's value, with the warning to show when the value was not given but guessed. */
internal data class OptionWithError(val value: String, val error: String? = null)

/** The options of the starter that opens no lobby: the port and the address to listen on. */
internal fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", "port", true, "the port to listen on")
  .addOption("l", "listenOn", true, "the address to listen on")

/** The message and the options' help, as a failed result. */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  /**
   * The text goes both to stderr and into the result, so whoever sent the command sees it too.
   */
  val text = StringWriter()
  PrintWriter(text).use { writer ->
    writer.println(message)
    // Lines wrap at 100 columns, with 2 spaces before each option and 4 before its description.
    HelpFormatter().printOptions(writer, 100, options, 2, 4)
  }
  System.err.println(text)
  /**
   * Exit code 1 marks the command as failed.
   */
  return CliResult(1, text.toString())
}

/** Prints the links a client connects with, and the warnings about guessed values. */
internal fun prettyPrintLinks(tcpLink: String, standardUrl: String?, webLinkUrl: String?, warnings: List<String>) {
  // The join link is always printed; the other links only when they are known.
  println("Join link: $tcpLink")
  standardUrl?.let { println("Http link: $it") }
  webLinkUrl?.let { println("Gateway link: $it") }
  warnings.forEach { println("Warning: $it") }
}

/** This machine's fully qualified name, for SSH links. */
internal fun getSshHostAddress(): String = InetAddress.getLocalHost().canonicalHostName

/** The name of the user the host runs as, for SSH links. */
internal fun getUserName(): String = System.getProperty("user.name") ?: throw IllegalStateException("user.name is not set")
