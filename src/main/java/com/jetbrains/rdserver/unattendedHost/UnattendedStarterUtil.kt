/*
 * Puts the IDE host into unattended mode and starts it there. premain runs first: it settles the
 * UI choice from a configuration value read through a reflective call and from a marker file in
 * the config directory, and it records in needsToStoreNewUiInStart whether start must save that
 * choice. start then applies initial configuration, parses the command line for the port and bind
 * address, sets the restart arguments, and starts unattended mode inside a telemetry span. Nearly
 * all text comes from decodeString, which decodes entries of a table built once by
 * loadEncodedStrings. Branches on UnattendedHostRemoteControlHandler.flowFlag() skip or change
 * most steps.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.application
import com.intellij.util.Restarter
import com.jetbrains.codeWithMe.model.ReflectionUtil
import com.jetbrains.rdserver.ports.FixedServerPort
import com.jetbrains.rdserver.ports.ServerPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal object UnattendedStarterUtil {
    /**
     * Written only by premain and read only by start, so premain must run first. When the flag is
     * clear it becomes true only after premain has overridden the UI for this session. When the
     * flag is set it is true exactly when the marker-file result equals the current UI state.
     */
    private var needsToStoreNewUiInStart = false

    /**
     * Reduces the UI choice to a nullable Boolean. When the flag is clear, a non-null
     * configuration value wins and is logged. If the value is null, the new UI is turned on only
     * when the marker file is absent; otherwise newUI stays null and nothing is overridden.
     */
    internal fun premain() {
        val seed = 64623500433584L
        val flag = UnattendedHostRemoteControlHandler.flowFlag()
        val lookupArgs = ReflectionUtil.packArguments(decodeString(-1422502710 - 6816, 1422502710 + 14560, seed.toInt()))
        val lookupMethod = ReflectionUtil.findMethod(-7315192767180481150L, seed)
        // The reflectively invoked method's own exception is rethrown in place of the
        // InvocationTargetException wrapper, so callers see the real cause. Every reflective call
        // in this object does the same.
        val configValue = try {
            lookupMethod.invoke(null, *lookupArgs) as String?
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        var newUI = UnattendedModeManagerImpl.toBooleanWithNumerics(configValue)
        if (!flag) {
            if (newUI != null) {
                logger.info(decodeString(-1422502710 - 6815, -1422502710 - 20777, seed.toInt()) + newUI +
                        decodeString(-1422502710 - 6818, -1422502710 + 3117, seed.toInt()))
            } else {
                val markerFile =
                        PathManager.getConfigDir().resolve(decodeString(-1422502710 - 6817, 1422502710 + 16055, seed.toInt()))
                if (!Files.exists(markerFile)) {
                    logger.info(decodeString(-1422502710 - 6811, -1422502710 - 15066, seed.toInt()))
                    newUI = true
                }
            }
        } else {
            // With the flag set, the configuration value is ignored and newUI is simply whether
            // the marker file exists, so it is never null here.
            val markerFile =
                    PathManager.getConfigDir().resolve(decodeString(-1422502710 - 6817, 1422502710 + 16055, seed.toInt()))
            newUI = Files.exists(markerFile)
        }

        if (!flag) {
            // The override is applied only when it differs from the running UI state. Example: the
            // old UI is active and the value is true, so the session is overridden and start later
            // calls ExperimentalUI.setNewUI.
            if (newUI != null && newUI != ExperimentalUI.isNewUI()) {
                NewUiValue.overrideNewUiForOneRemDevSession(newUI)
                needsToStoreNewUiInStart = true
            }
        } else {
            needsToStoreNewUiInStart = newUI == ExperimentalUI.isNewUI()
        }
        // Runs on every path, including the case where newUI stayed null.
        UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
    }

    /**
     * Built once, during object initialization. decodeString indexes this table and decodedCache
     * with the same index, so every index it computes must be below 32, the size of both arrays.
     */
    private val encodedStrings: Array<String?> = loadEncodedStrings()

    /**
     * One lazily filled slot per table entry. A slot, once set, is returned by every later
     * decodeString call with that index.
     */
    private val decodedCache = arrayOfNulls<String>(0x20)

    private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

    /**
     * Called only from start, after the headless icon setup. It logs first, then returns at once
     * when the flag is set. Otherwise it calls the same reflectively found method up to three
     * times with different argument pairs; the first call happens only when shouldTrustAllProjects
     * is true. A failure in any call propagates and skips the calls after it.
     */
    private fun setupInitialConfiguration() {
        val seed = 58945026467142L
        val flag = UnattendedHostRemoteControlHandler.flowFlag()
        logger.info(decodeString(-895339170 + 21116, 895339170 - 48709, seed.toInt()))
        if (flag) {
            return
        }
        if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
            val trustArgs = ReflectionUtil.packArguments(
                    decodeString(-895339170 + 21117, 895339170 - 45663, seed.toInt()),
                    decodeString(-895339170 + 21110, 895339170 - 25421, seed.toInt()))
            val trustMethod = ReflectionUtil.findMethod(2325473270103038569L, seed)
            try {
                trustMethod.invoke(null, *trustArgs)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        val firstArgs = ReflectionUtil.packArguments(
                decodeString(-895339170 + 21111, 895339170 - 40092, seed.toInt()),
                decodeString(-895339170 + 21112, 895339170 - 44905, seed.toInt()))
        val firstMethod = ReflectionUtil.findMethod(2325473270103038569L, seed)
        try {
            firstMethod.invoke(null, *firstArgs)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val secondArgs = ReflectionUtil.packArguments(
                decodeString(-895339170 + 21113, -895339170 + 31282, seed.toInt()),
                decodeString(-895339170 + 21106, -895339170 + 36547, seed.toInt()))
        val secondMethod = ReflectionUtil.findMethod(2325473270103038569L, seed)
        try {
            secondMethod.invoke(null, *secondArgs)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * With stopAtNonOption set to true, parsing stops at the first token it does not recognize.
     * That token and everything after it are returned, while the two common options and their
     * values are consumed.
     */
    internal fun stripRemoteDevArguments(args: List<String>): Array<String> =
            DefaultParser().parse(buildCommonRemoteModeCliOptions(), args.toTypedArray(), true).args

    /**
     * The order matters: UI and configuration setup must finish before options are parsed, and the
     * restart arguments are set before unattended mode is started. With the flag set, the setup
     * block, the override option set, the port and the bind address are all bypassed.
     */
    internal suspend fun start(defaultPort: ServerPort, args: List<String>, overrideOptionSet: Options? = null) {
        val seed = 131034693788451L
        val flag = UnattendedHostRemoteControlHandler.flowFlag()
        if (!flag) {
            // The icon manager is activated here only for headless runs.
            if (application.isHeadlessEnvironment) {
                IconManager.activate(null)
            }
            setupInitialConfiguration()
            CustomInstallPathHelper.checkPath()
            if (needsToStoreNewUiInStart) {
                // The UI setting is written on the EDT with any modality, so the write is not held
                // back by an open modal dialog. The coroutine waits for it before parsing.
                withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                    ExperimentalUI.setNewUI(NewUiValue.isEnabled())
                }
            }
        }
        val parser = DefaultParser()
        val options = (if (flag) null else overrideOptionSet) ?: buildCommonRemoteModeCliOptions()
        // Unknown tokens are tolerated only with the default option set. When an override set is
        // given, stopAtNonOption is false, so an unrecognized option makes parse throw.
        val commandLine = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

        // A non-numeric value makes toInt throw NumberFormatException. A missing value, or a set
        // flag, falls back to defaultPort.
        val port = (if (flag) null else commandLine.getOptionValue('p')?.let { FixedServerPort(it.toInt()) })
                ?: defaultPort

        // getByName may perform a name lookup and throws UnknownHostException when the address
        // cannot be resolved. A null result is passed on to initUnattendedMode as is.
        val bindAddr = if (flag) null else commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

        // The restart argument list always starts with one fixed entry. An option-name and value
        // pair is added for 'l' only when the flag is clear, while the 'p' pair is added even when
        // the flag is set.
        val newAppArgs = mutableListOf(decodeString(463463520 - 8887, -463463520 + 21773, seed.toInt()))
        if (!flag) {
            commandLine.getOptionValue('l')?.let {
                newAppArgs.addAll(listOf(decodeString(463463520 - 8888, 463463520 - 14936, seed.toInt()), it))
            }
        }
        commandLine.getOptionValue('p')?.let {
            newAppArgs.addAll(listOf(decodeString(463463520 - 8885, 463463520 - 6364, seed.toInt()), it))
        }
        // A later restart through Restarter reuses exactly these arguments rather than the
        // original ones.
        Restarter.setMainAppArgs(newAppArgs)

        val spanBuilder = TelemetryManager.getTracer(RDCT)
                .spanBuilder(decodeString(463463520 - 8886, 463463520 - 20154, seed.toInt()))
        // The span wraps initialization and the printing of the link, and it becomes the current
        // span for that block only.
        val span: Span = spanBuilder.startSpan()
        try {
            span.makeCurrent().use {
                UnattendedModeManagerImpl.getInstance().initUnattendedMode(bindAddr, port)
                // The link is required to be non-null; a null link throws NullPointerException,
                // which the catch below records on the span.
                val message = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
                // The link goes both to standard output and to the log, with a different decoded
                // prefix for each.
                println(decodeString(463463520 - 8881, 463463520 + 6747, seed.toInt()) + message)
                logger.info(decodeString(463463520 - 8882, 463463520 - 17061, seed.toInt()) + message)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown without marking the span as failed. Any other throwable
            // sets the ERROR status before it is rethrown, and finally ends the span on every
            // path.
            if (e is CancellationException) throw e
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            span.end()
        }
    }

    /**
     * Returns a new Options instance on each call, so callers can modify the result without
     * affecting later calls. Both options have the same shape: an empty short name, a long name, a
     * description, and one required argument with a display name.
     */
    internal fun buildCommonRemoteModeCliOptions(): Options = Options().also {
        val seed = 133622527698838L.toInt()
        it.addOption(
                Option.builder("").run {
                    longOpt(decodeString(-1800115380 - 58935, -1800115380 - 57750, seed))
                    desc(decodeString(-1800115380 - 58934, -1800115380 - 30074, seed))
                    hasArg()
                    argName(decodeString(-1800115380 - 58933, 1800115380 + 35853, seed))
                    build()
                }
        )
        it.addOption(
                Option.builder("").run {
                    longOpt(decodeString(-1800115380 - 58940, 1800115380 + 32239, seed))
                    desc(decodeString(-1800115380 - 58939, 1800115380 + 41776, seed))
                    hasArg()
                    argName(decodeString(-1800115380 - 58938, -1800115380 - 34825, seed))
                    build()
                }
        )
    }

    // Unpacks the string table: chunks of the packed literals, each XOR-ed with a per-segment key.
    private fun loadEncodedStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(32)
        var count = 0
        var data = ""
        var dataLength = data.length
        // Length of the first chunk of the first segment. Every later chunk's length is read from
        // the character just before it.
        var chunkLength = 0x19
        // Starts at -1 because the loop increments pos before reading. That same increment steps
        // over each length character between chunks.
        var pos = -1
        var key = 39
        var lastSegment = false
        while (true) {
            pos++
            val chars = data.substring(pos, pos + chunkLength).toCharArray()
            var j = 0
            do {
                // The mask cycles with period seven over the position within the chunk. It is
                // combined with the segment key, so the same character decodes differently at
                // different positions and in different segments.
                val mask = when (j % 7) {
                    0 -> 104
                    1 -> 76
                    2 -> 122
                    3 -> 77
                    4 -> 106
                    5 -> 1
                    else -> 68
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
                j++
            } while (j < chars.size)
            // Each chunk fills the next slot in order, so table indices follow chunk order across
            // both segments.
            strings[count++] = String(chars).intern()
            pos += chunkLength
            // If data remains, the character at pos holds the next chunk's length. Example: a
            // chunk of 4 starting at 0 leaves pos at 4, the length is read from index 4, and the
            // next chunk starts at 5.
            if (pos < dataLength) {
                chunkLength = data[pos].code
                continue
            }
            // Only two segments exist: the second gets its own key and a first chunk length of 4,
            // and the loop ends after that segment is consumed.
            if (lastSegment) break
            data = ""
            dataLength = data.length
            chunkLength = 4
            pos = -1
            key = 54
            lastSegment = true
        }
        return strings
    }

    // Decodes one entry of the string table and caches the result.
    private fun decodeString(n1: Int, n2: Int, seed: Int): String {
        // Only n1 and seed select the entry. n2 matters only on the first call for an index,
        // because later calls return the cached string.
        val idx = (n1 xor seed xor 0xFFFFA29A.toInt()) and 0xFFFF
        if (decodedCache[idx] == null) {
            val chars = encodedStrings[idx]!!.toCharArray()
            // The low byte of the first encoded character picks the base key from the 256-way
            // table below. That first character is then decoded along with the rest and stays part
            // of the result.
            val strChars = chars[0].code and 0xFF
            val xorKey = run {
                when (strChars) {
                    0 -> 113
                    1 -> 82
                    2 -> 92
                    3 -> 202
                    4 -> 145
                    5 -> 242
                    6 -> 146
                    7 -> 69
                    8 -> 2
                    9 -> 41
                    10 -> 68
                    11 -> 168
                    12 -> 150
                    13 -> 190
                    14 -> 118
                    15 -> 26
                    16 -> 172
                    17 -> 128
                    18 -> 74
                    19 -> 102
                    20 -> 210
                    21 -> 80
                    22 -> 223
                    23 -> 163
                    24 -> 61
                    25 -> 32
                    26 -> 144
                    27 -> 10
                    28 -> 185
                    29 -> 20
                    30 -> 221
                    31 -> 134
                    32 -> 99
                    33 -> 62
                    34 -> 152
                    35 -> 213
                    36 -> 233
                    37 -> 108
                    38 -> 161
                    39 -> 252
                    40 -> 189
                    41 -> 246
                    42 -> 248
                    43 -> 4
                    44 -> 245
                    45 -> 171
                    46 -> 79
                    47 -> 219
                    48 -> 196
                    49 -> 95
                    50 -> 77
                    51 -> 59
                    52 -> 50
                    53 -> 81
                    54 -> 216
                    55 -> 240
                    56 -> 151
                    57 -> 58
                    58 -> 40
                    59 -> 166
                    60 -> 143
                    61 -> 8
                    62 -> 195
                    63 -> 205
                    64 -> 158
                    65 -> 16
                    66 -> 154
                    67 -> 187
                    68 -> 125
                    69 -> 101
                    70 -> 25
                    71 -> 209
                    72 -> 67
                    73 -> 238
                    74 -> 64
                    75 -> 11
                    76 -> 126
                    77 -> 88
                    78 -> 215
                    79 -> 30
                    80 -> 5
                    81 -> 93
                    82 -> 36
                    83 -> 86
                    84 -> 111
                    85 -> 12
                    86 -> 43
                    87 -> 123
                    88 -> 212
                    89 -> 148
                    90 -> 184
                    91 -> 164
                    92 -> 208
                    93 -> 63
                    94 -> 135
                    95 -> 247
                    96 -> 241
                    97 -> 193
                    98 -> 173
                    99 -> 31
                    100 -> 226
                    101 -> 3
                    102 -> 122
                    103 -> 232
                    104 -> 84
                    105 -> 153
                    106 -> 136
                    107 -> 201
                    108 -> 155
                    109 -> 231
                    110 -> 254
                    111 -> 51
                    112 -> 114
                    113 -> 14
                    114 -> 218
                    115 -> 1
                    116 -> 127
                    117 -> 52
                    118 -> 22
                    119 -> 94
                    120 -> 37
                    121 -> 149
                    122 -> 48
                    123 -> 13
                    124 -> 49
                    125 -> 38
                    126 -> 224
                    127 -> 60
                    128 -> 167
                    129 -> 228
                    130 -> 124
                    131 -> 137
                    132 -> 204
                    133 -> 21
                    134 -> 147
                    135 -> 217
                    136 -> 186
                    137 -> 130
                    138 -> 199
                    139 -> 180
                    140 -> 142
                    141 -> 227
                    142 -> 83
                    143 -> 18
                    144 -> 23
                    145 -> 183
                    146 -> 237
                    147 -> 194
                    148 -> 24
                    149 -> 132
                    150 -> 89
                    151 -> 253
                    152 -> 39
                    153 -> 255
                    154 -> 56
                    155 -> 33
                    156 -> 129
                    157 -> 117
                    158 -> 100
                    159 -> 0
                    160 -> 179
                    161 -> 27
                    162 -> 71
                    163 -> 214
                    164 -> 207
                    165 -> 104
                    166 -> 66
                    167 -> 103
                    168 -> 177
                    169 -> 235
                    170 -> 220
                    171 -> 96
                    172 -> 250
                    173 -> 106
                    174 -> 44
                    175 -> 169
                    176 -> 65
                    177 -> 19
                    178 -> 42
                    179 -> 197
                    180 -> 181
                    181 -> 116
                    182 -> 54
                    183 -> 46
                    184 -> 140
                    185 -> 222
                    186 -> 110
                    187 -> 165
                    188 -> 45
                    189 -> 53
                    190 -> 115
                    191 -> 230
                    192 -> 107
                    193 -> 192
                    194 -> 7
                    195 -> 105
                    196 -> 249
                    197 -> 29
                    198 -> 75
                    199 -> 121
                    200 -> 170
                    201 -> 17
                    202 -> 174
                    203 -> 97
                    204 -> 73
                    205 -> 178
                    206 -> 203
                    207 -> 98
                    208 -> 9
                    209 -> 234
                    210 -> 225
                    211 -> 200
                    212 -> 57
                    213 -> 34
                    214 -> 138
                    215 -> 236
                    216 -> 211
                    217 -> 76
                    218 -> 15
                    219 -> 131
                    220 -> 133
                    221 -> 78
                    222 -> 229
                    223 -> 109
                    224 -> 85
                    225 -> 191
                    226 -> 35
                    227 -> 139
                    228 -> 28
                    229 -> 160
                    230 -> 243
                    231 -> 112
                    232 -> 182
                    233 -> 175
                    234 -> 162
                    235 -> 176
                    236 -> 251
                    237 -> 188
                    238 -> 244
                    239 -> 90
                    240 -> 6
                    241 -> 120
                    242 -> 72
                    243 -> 239
                    244 -> 119
                    245 -> 47
                    246 -> 55
                    247 -> 70
                    248 -> 87
                    249 -> 91
                    250 -> 159
                    251 -> 141
                    252 -> 156
                    253 -> 157
                    254 -> 206
                    else -> 198
                }
            }
            // The two running keys start from the low and high bytes of n2 xor seed, each reduced
            // by xorKey modulo 256. Example: a low byte of 10 with xorKey 20 gives -10, corrected
            // to 246.
            var xor1 = ((n2 xor seed) and 0xFF) - xorKey
            if (xor1 < 0) xor1 += 256
            var xor2 = (((n2 xor seed) and 0xFFFF) ushr 8) - xorKey
            if (xor2 < 0) xor2 += 256
            for (j in chars.indices) {
                val c = chars[j]
                // Even positions use xor1 and odd positions use xor2. After each character, its
                // key is rotated right by three bits within a byte and XORed with the decoded
                // character. Example: 246 rotates to 222 before that XOR, so each key depends on
                // every character decoded before it.
                if (j % 2 == 0) {
                    chars[j] = (c.code xor xor1).toChar()
                    xor1 = ((xor1 ushr 3 or (xor1 shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (c.code xor xor2).toChar()
                    xor2 = ((xor2 ushr 3 or (xor2 shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Stored interned, so repeated lookups of one index return the same String instance.
            decodedCache[idx] = String(chars).intern()
        }
        return decodedCache[idx]!!
    }
}
