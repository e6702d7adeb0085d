/*
 * Launches the IDE as an unattended remote-development host and reports how to connect to it.
 * premain and start prepare UnattendedStarterUtil with the default port and the shared cliOptions,
 * then hand off to the normal IDE start, which reaches openProjectIfNeeded. That method runs the
 * launch arguments through processExternalCommandLine. processExternalCommandLine parses the
 * options, initialises unattended mode on a port and an optional local address, logs and prints
 * connection links, and then either postpones the welcome frame or opens the given project.
 * Startup failures become a CliResult with exit code 3, which makes openProjectIfNeeded schedule
 * an application exit, and all message texts come from decryptString in the companion object.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.LinksWriterProvider
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.DefaultServerPorts
import com.jetbrains.rdserver.ports.FixedServerPort
import com.jetbrains.rdserver.ports.ServerPort
import com.jetbrains.rdserver.unattendedHost.connection.DirectConnectionDetails
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Subclasses can change only the legacy warning, the default port and the post-connection hook;
 * the headless flag is final and the rest of the flow is fixed here.
 */
open class UnattendedHostStarter : IdeStarter() {
  /**
   * When true, start logs a warning built around the command name from the extension, then
   * continues exactly as in the non-legacy case.
   */
  protected open val isLegacy: Boolean
    get() = false

  /**
   * Final, so no subclass can run this host headless; the starter always reports a UI-capable
   * mode.
   */
  final override val isHeadless: Boolean
    get() = false

  /**
   * The unattended utility's premain runs before the base premain, so its setup is in place before
   * the platform's own early initialisation.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val stringKey = 123852412194792L
    if (isLegacy) {
      logger.warn(decryptString(1559716426, 1559706680, stringKey.toInt()) + getCommandNameFromExtension(this) +
                  decryptString(1559716425, 1559694628, stringKey.toInt()))
    }
    // The same default port is given to the utility here and used again in
    // processExternalCommandLine when no 'p' option is present.
    val defaultPort = getDefaultPort()
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val stringKey = 70588216572470L
    // appFrameCreated is reported inside a telemetry span, and the usage collector is launched on
    // the scope without waiting for it, so statistics never delay command-line processing.
    span(decryptString(-429058159, -429052742, stringKey.toInt())) { publisher.appFrameCreated(args) }
    coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }

    val result = processExternalCommandLine(args, null)
    // The !! requires the manager to hold a direct link once processing returns; if it holds none,
    // this line throws a NullPointerException before any result is logged.
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    if (result.exitCode == 0) {
      // The hook runs only on exit code 0, with the application lifetime, so anything it ties to
      // that lifetime ends when the application does.
      onConnectionInitialized(application.lifetime, tcpLink)
    }
    val message = result.message
    if (message != null) {
      logger.info(message)
      println(message)
    }
    // A non-zero code, such as 3 from reportStartupException, schedules the exit through
    // invokeLater rather than calling it directly from this coroutine.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }


  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  /**
   * Used by start and as the fallback in processExternalCommandLine, so overriding it changes both
   * places at once.
   */
  open fun getDefaultPort(): ServerPort {
    return DefaultServerPorts.DEFAULT
  }

  /**
   * Parses args with cliOptions and returns either the help text as an error, an error result from
   * reportStartupException, or CliResult.OK after links are printed and the project step is done.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val stringKey = 112706499589094L
    val parser = DefaultParser()
    val line = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (ex: ParseException) {
      // Any parse error returns the help output as an error result instead of throwing.
      return printHelpAndExitWithError(decryptString(2032197187, 2032183043, stringKey.toInt()), cliOptions)
    }

    if (line.hasOption(decryptString(2032197186, -2032187859, stringKey.toInt()))) {
      return printHelpAndExitWithError(decryptString(2032197197, -2032182769, stringKey.toInt()), cliOptions)
    }

    logger.info(decryptString(2032197196, 2032203021, stringKey.toInt()))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()
    // The 'p' value must be a decimal integer: "-p 5990" gives FixedServerPort(5990), and without
    // the option getDefaultPort is used; parseInt throws NumberFormatException for other text and
    // nothing here catches it.
    val portFromCmdOptions = line.getOptionValue('p')
    val port: ServerPort = if (portFromCmdOptions != null) {
      FixedServerPort(Integer.parseInt(portFromCmdOptions))
    }
    else {
      getDefaultPort()
    }
    val localHostName = line.getOptionValue('l')
    // A missing 'l' option leaves the address null for initUnattendedMode; a given name is
    // resolved through InetAddress.getByName.
    val localHostAddress = localHostName?.let { InetAddress.getByName(it) }
    // Collects fallback messages from host, user and port detection so prettyPrintLinks can show
    // them beside the links.
    val warnings = mutableListOf<String>()
    val sshHostAddressWithError = getSshLinkHost(line)
    if (sshHostAddressWithError.error != null) {
      warnings.add(sshHostAddressWithError.error)
    }
    val sshUserWithError = getSshLinkUser(line)
    if (sshUserWithError.error != null) {
      warnings.add(sshUserWithError.error)
    }
    val sshHostPortString = line.getOptionValue(decryptString(2032197199, 2032180737, stringKey.toInt()))
    // A missing port option yields null in this check, so 22 is chosen and a warning recorded;
    // otherwise the value is read again and parsed on the else branch.
    val sshHostPort = if (sshHostPortString?.let { Integer.parseInt(it) } == null) {
      val message = decryptString(2032197198, 2032179382, stringKey.toInt())
      logger.trace(message)
      warnings.add(message)
      22 //ssh default port
    }
    else {
      line.getOptionValue(decryptString(2032197193, 2032201839, stringKey.toInt()))?.let { Integer.parseInt(it) }!!
    }

    // Legacy mode is on when its flag is set or there is at most one positional argument, e.g.
    // [cmd] is legacy while [cmd, proj] is not unless the flag is given.
    val legacy = line.hasOption(decryptString(2032197192, -2032179435, stringKey.toInt())) || line.args.size <= 1
    // More than three positional arguments make error throw IllegalStateException, which is not
    // caught in this method.
    if (line.args.size > 3) {
      error(decryptString(2032197195, 2032176637, stringKey.toInt()))
    }
    val legacyProjectPath = line.args.getOrNull(1)
    // Positional index 1 is the project path and index 2 the project link; relative values resolve
    // against the JVM working directory, so "proj" run from /home/u becomes /home/u/proj.
    val projectPath = legacyProjectPath.ensureAbsolutePath()

    val projectLinkToConnect = line.args.getOrNull(2)
    val absoluteProjectLinkToConnect = projectLinkToConnect.ensureAbsolutePath()

    val tracer = TelemetryManager.getTracer(RDCT)
    val span = tracer.spanBuilder(decryptString(2032197204, 2032187648, stringKey.toInt()))
    val startedSpan = span.startSpan()
    // Cancellation is rethrown without marking the span; any other throwable sets ERROR before
    // rethrowing, and finally ends the span on every path, including the early return below.
    try {
      startedSpan.makeCurrent().use {
        val remoteHostDetails: DirectConnectionDetails = try {
          unattendedModeManager.initUnattendedMode(localHostAddress, port)
        }
        catch (t: Throwable) {
          // Returning from inside use still closes the scope and runs the outer finally, so a
          // failed initialisation still ends the span.
          return reportStartupException(t)
        }

        // The pid is printed to stdout as well as logged, so a launching process can read it from
        // the output.
        val pid: Long = ProcessHandle.current().pid()
        println(decryptString(2032197201, -2032187661, stringKey.toInt()) + pid)
        logger.info(decryptString(2032197200, -2032181013, stringKey.toInt()) + pid)
        logger.info(decryptString(2032197203, -2032193172, stringKey.toInt()) + remoteHostDetails.address.second)
        logger.info(decryptString(2032197202, -2032199251, stringKey.toInt()) + remoteHostDetails.joinToken)
        val tcpLink = unattendedModeManager.remoteDevDirectLink()!!
        logger.info(decryptString(2032197213, 2032199190, stringKey.toInt()) + tcpLink)
        val homePath = PathManager.getHomePath()
        logger.info(decryptString(2032197215, 2032193332, stringKey.toInt()) + homePath)

        // Without a project only the TCP link is printed; with one, both URLs are built from the
        // same SSH details, saved by the links writer and then printed.
        if (projectPath == null) {
          logger.info(decryptString(2032197211, 2032188127, stringKey.toInt()))
          prettyPrintLinks(tcpLink, null, null, warnings)
        }
        else {
          logger.info(decryptString(2032197214, 2032205818, stringKey.toInt()) + projectPath)

          // Host and user come from the option or its fallback chosen in getSshLinkHost and
          // getSshLinkUser; the port is the one chosen above.
          val sshLinkConnectionDetails = SshLinkConnectionDetails(homePath, projectPath, sshHostAddressWithError.value,
                                                                  sshHostPort, sshUserWithError.value)
          val standardUrl = RemoteDevProtocolUtil.createHttpUrl(sshLinkConnectionDetails.toParams())
          logger.info(decryptString(2032197209, -2032183903, stringKey.toInt()) + standardUrl)
          val webLinkUrl = RemoteDevProtocolUtil.createGatewayUrl(sshLinkConnectionDetails.toParams())
          logger.info(decryptString(2032197208, -2032188524, stringKey.toInt()) + webLinkUrl)

          val linksWriter = LinksWriterProvider.INSTANCE.getLinksWriter()
          linksWriter.writeLinks(standardUrl, webLinkUrl)

          prettyPrintLinks(tcpLink, standardUrl, webLinkUrl, warnings)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      startedSpan.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      startedSpan.end()
    }

    // Every failure in the flag check, welcome-frame deferral or project opening becomes an
    // exit-code-3 result instead of escaping.
    try {
      // the flag value is obtained through a reflective call
      val flagArguments = ReflectionUtil.packArguments(decryptString(2032197210, 2032184711, stringKey.toInt()))
      // A static method is found reflectively and invoked with a null receiver; its return value
      // is read as a nullable String.
      val flagMethod = ReflectionUtil.findMethod(3543605752715671252L, stringKey)
      val flagValue = try {
        flagMethod.invoke(null, *flagArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwrapping the InvocationTargetException lets reportStartupException show the real cause
        // rather than the reflection wrapper.
        throw e.targetException
      }
      // Comparing with == true makes a null or unparseable value count as false; when true,
      // invokeAndWait keeps this method from continuing until the dialog call returns.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
        application.invokeAndWait {
          val dialogKey = 18864225181184L
          val options = arrayOf(decryptString(-728812645, -728797946, dialogKey.toInt()))
          MessagesService.getInstance().showMessageDialog(null, null,
                                                          decryptString(-728812646, 728797075, dialogKey.toInt()),
                                                          decryptString(-728812647, -728800347, dialogKey.toInt()),
                                                          options, icon = null, doNotAskOption = null)
        }
      }

      // Legacy mode or a missing project only defers the welcome frame; otherwise status renewal
      // starts and the project is opened.
      if (legacy || projectPath == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      }
      else {
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(projectPath)
        // The absolute link, which is null when no third positional argument was given, is stored
        // on the opened project under the manager's key.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, absoluteProjectLinkToConnect)
        logger.info(decryptString(2032197221, -2032195119, stringKey.toInt()) + projectPath +
                    decryptString(2032197220, 2032201180, stringKey.toInt()) + project.basePath)
      }
    }
    catch (t: Throwable) {
      return reportStartupException(t)
    }

    return CliResult.OK
  }

  /**
   * Called from openProjectIfNeeded only after a successful start, with the application lifetime
   * and the direct TCP link; the base version does nothing.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {
    // intentionally empty
  }

  /**
   * An explicit option is returned with no message. Otherwise the detected host is returned with a
   * message that becomes a warning. If detection throws, the failure is only logged, the message
   * stays null and the fixed fallback is returned, so no warning is added.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 100664549948952L
    var cliSshHostAddress: String? = cliResult.getOptionValue(decryptString(893539230, 893548907, stringKey.toInt()))
    var errorMessage: String? = null
    try {
      if (cliSshHostAddress != null) {
        return OptionWithError(cliSshHostAddress)
      }
      cliSshHostAddress = getSshHostAddress()
      errorMessage = decryptString(893539229, -893518492, stringKey.toInt()) + cliSshHostAddress +
                     decryptString(893539228, -893549809, stringKey.toInt())
      logger.trace(errorMessage)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(893539219, -893549655, stringKey.toInt()) + e.message)
    }
    catch (e: Throwable) {
      // any other failure is logged as an error
      logger.error(decryptString(893539218, -893537587, stringKey.toInt()), e)
    }

    return OptionWithError(cliSshHostAddress ?: decryptString(893539217, -893541814, stringKey.toInt()), errorMessage)
  }

  /**
   * Mirrors getSshLinkHost for the user name: an explicit option wins, a detected name comes with
   * a warning message, and a detection failure is only logged, leaving the fixed fallback without
   * a warning.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 114257619816898L
    var cliSshUserName: String? = cliResult.getOptionValue(decryptString(1395162186, -1395135391, stringKey.toInt()))
    var errorMessage: String? = null
    try {
      if (cliSshUserName != null) {
        return OptionWithError(cliSshUserName)
      }
      cliSshUserName = getUserName()
      errorMessage = decryptString(1395162189, -1395152271, stringKey.toInt()) + cliSshUserName +
                     decryptString(1395162188, -1395132896, stringKey.toInt())
      logger.trace(errorMessage)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(1395162191, -1395146619, stringKey.toInt()) + e.message)
    }
    catch (e: Throwable) {
      // any other failure is logged as an error
      logger.error(decryptString(1395162190, 1395162870, stringKey.toInt()), e)
    }

    return OptionWithError(cliSshUserName ?: decryptString(1395162193, -1395133283, stringKey.toInt()), errorMessage)
  }

  /**
   * The message and stack trace go to stderr between two framing lines, then to the log; the same
   * text is returned with exit code 3 so openProjectIfNeeded prints it and exits.
   */
  private fun reportStartupException(e: Throwable): CliResult {
    val stringKey = 114217157616540L
    val errorMessage = e.message
    val t = e.stackTraceToString()
    val globallyVisibleError = decryptString(-1092317685, -1092310391, stringKey.toInt()) + errorMessage +
                               decryptString(-1092317686, -1092295988, stringKey.toInt()) + t

    System.err.println(decryptString(-1092317687, 1092291529, stringKey.toInt()))
    System.err.println(globallyVisibleError)
    System.err.println(decryptString(-1092317688, -1092312816, stringKey.toInt()))

    logStartupException(e)

    return CliResult(3, globallyVisibleError)
  }

  /**
   * ProcessCanceledException and ControlFlowException are logged with a fixed message and no
   * throwable; every other throwable is logged with its stack trace.
   */
  private fun logStartupException(t: Throwable) {
    val stringKey = 35056447930010L
    if (t is ProcessCanceledException) {
      logger.error(decryptString(-924855544, 924849494, stringKey.toInt()))
    }
    else if (t is ControlFlowException) {
      logger.error(decryptString(-924855541, 924846306, stringKey.toInt()))
    }
    else {
      logger.error(decryptString(-924855542, -924850155, stringKey.toInt()), t)
    }
  }

  companion object {
    /**
     * Has 256 entries, so any first character masked to its low byte in decryptString selects a
     * valid seed.
     */
    private val SEED_TABLE: IntArray = intArrayOf(
      239, 10, 216, 234, 31, 125, 62, 167, 201, 182,
      110, 183, 21, 55, 109, 15, 188, 45, 106, 49,
      227, 245, 78, 95, 170, 230, 236, 5, 135, 207,
      126, 255, 225, 25, 150, 19, 217, 52, 250, 142,
      2, 158, 155, 4, 101, 100, 90, 237, 121, 148,
      181, 193, 1, 251, 41, 127, 224, 214, 133, 9,
      171, 85, 206, 37, 204, 203, 40, 185, 24, 42,
      112, 86, 213, 118, 8, 164, 124, 215, 161, 157,
      115, 96, 143, 244, 130, 243, 71, 98, 241, 248,
      3, 65, 18, 194, 77, 226, 212, 82, 159, 147,
      92, 172, 192, 20, 219, 72, 64, 79, 156, 231,
      200, 30, 47, 229, 89, 88, 202, 141, 176, 104,
      76, 111, 53, 44, 138, 149, 23, 246, 232, 94,
      197, 58, 61, 235, 50, 122, 136, 162, 154, 144,
      103, 14, 119, 132, 166, 73, 108, 165, 29, 169,
      151, 242, 247, 117, 221, 205, 134, 254, 39, 105,
      160, 48, 174, 54, 38, 97, 195, 67, 228, 91,
      11, 252, 114, 22, 180, 33, 153, 168, 26, 6,
      178, 209, 233, 70, 80, 51, 68, 93, 152, 107,
      210, 74, 189, 139, 128, 32, 66, 131, 223, 140,
      173, 190, 46, 43, 249, 123, 211, 146, 129, 220,
      253, 222, 179, 99, 87, 240, 199, 12, 13, 63,
      56, 81, 208, 196, 59, 69, 198, 184, 34, 191,
      83, 17, 238, 145, 116, 137, 60, 75, 28, 0,
      187, 175, 102, 218, 16, 84, 177, 163, 120, 57,
      186, 27, 7, 36, 35, 113
    )

    /**
     * Companion initialisers run in textual order, so both tables must be declared before
     * cliPrefix and the other fields that call decryptString.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Holds the same 62 slots as the packed table; a decoded index outside 0..61 throws
     * ArrayIndexOutOfBoundsException.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(62)

    @JvmField
    val cliPrefix: String = decryptString(-1625522256, -1625532633, 133441964446255L.toInt())
    @JvmField
    val canonicalCommandName: String = decryptString(-1625522255, 1625541404, 133441964446255L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by start and processExternalCommandLine, so both parse the same option
     * set.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    private const val RENEW_TIMEOUT: Long = 300000

    /**
     * Null passes through unchanged, so optional positional arguments stay null rather than
     * resolving to the working directory.
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) {
        return null
      }
      return Paths.get(this).toAbsolutePath().toString()
    }

    /**
     * Gives the per-character mask for unpackStrings, cycling through seven values by position
     * modulo 7.
     */
    private fun chunkMask(position: Int): Int {
      return when (position % 7) {
        0 -> 82
        1 -> 38
        2 -> 58
        3 -> 48
        4 -> 28
        5 -> 80
        else -> 94
      }
    }

    // Splits the packed segments into the string table, unmasking each chunk.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(62)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 4
      var position = -1
      var xorKey = 114
      var lastSegment = false
      while (true) {
        // Each entry is preceded by a length character; position skips it, and after reading, the
        // character at the new position gives the next entry's length.
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var j = 0
        // This branch applies the same XOR as the loop to a lone first character, so the result
        // matches the loop alone.
        if (chars.size <= 1) {
          chars[j] = (chars[j].code xor (xorKey xor chunkMask(j))).toChar()
          j++
        }
        while (j < chars.size) {
          chars[j] = (chars[j].code xor (xorKey xor chunkMask(j))).toChar()
          j++
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // Two segments are read in turn; the second restarts with its own key and first chunk
        // length, and the loop ends after it is exhausted.
        if (lastSegment) {
          break
        }
        lastSegment = true
        packed = ""
        packedLength = packed.length
        chunkLength = 43
        position = -1
        xorKey = 35
      }
      return strings
    }

    // Decodes an entry of the string table once and caches it.
    private fun decryptString(indexKey: Int, charKey: Int, salt: Int): String {
      // Low 16 bits of indexKey xor salt xor the constant select the slot, so each call site's key
      // pair must map to an index within the table.
      val index = (indexKey xor salt xor 0xffffeda3.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte picks a seed; the even key comes from the low byte of
        // charKey xor salt and the odd key from its second byte, each minus the seed and wrapped
        // into 0..255.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val keyBits = charKey xor salt
        var evenKey = (keyBits and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((keyBits and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each decoded character feeds the next key of its parity: the key rotates right by 3
        // within 8 bits (1 becomes 32) and is XORed with that character, so characters must be
        // processed in order.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is interned and cached, so each slot is decoded only on first use and later
        // calls return the cached string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
