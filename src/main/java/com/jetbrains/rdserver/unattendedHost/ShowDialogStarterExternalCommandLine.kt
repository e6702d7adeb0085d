/*
 * Maps a dialog name given on an external command line to an IDE response: opening the plugin
 * manager, opening the full settings dialog, invoking one of three named actions, or showing an
 * error and returning exit code 1. Every name it compares against, and every action id, bundle key
 * and fallback text, is produced at run time by decryptString from the shared encryptedStrings
 * table. decryptString decodes each table entry on first use and keeps it in tmpStrings, so later
 * lookups of the same slot return the cached, interned string. encryptedStrings is filled once,
 * during file initialization, by splitting its source data into chunks and XOR-decoding each
 * chunk.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Returns CliResult.OK after handling a recognized name, or a CliResult with code 1 and the error
 * text otherwise. It is suspend because the ProjectManager service is fetched with serviceAsync.
 */
@Suppress("UndesirableClassUsage")
internal suspend fun ShowDialogStarter.processExternalCommandLine(requestedDialog: String?): CliResult {
  // decryptString never returns null, so a null requestedDialog matches no branch and falls
  // through to the else error path.
  return when (requestedDialog) {
    decryptString(-128710740 - 14720, -128710740 - 16934, STRING_SEED) -> {
      // Uses the default project from ProjectManager, so the dialog opens without any project
      // being open.
      val project = application.serviceAsync<ProjectManager>().defaultProject

      // The configurable is created here and owned by this block; run makes it the receiver, so
      // this is the PluginManagerConfigurable.
      PluginManagerConfigurable().run {
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, this)
        }
        finally {
          // The call sits in finally so the configurable's UI resources are released whether
          // editConfigurable returns normally or throws.
          disposeUIResources()
        }
      }
      CliResult.OK
    }
    decryptString(-128710740 - 14719, 128710740 + 26603, STRING_SEED) -> {
      val project = application.serviceAsync<ProjectManager>().defaultProject
      // Spreads every configurable group returned for the default project into showSettingsDialog,
      // rather than opening one specific page.
      ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
      CliResult.OK
    }

    // This branch and the next two differ only in the decoded action id passed to invokeAction.
    // Each reports OK once invokeAction returns.
    decryptString(-128710740 - 14717, -128710740 - 24626, STRING_SEED) -> {
      invokeAction(decryptString(-128710740 - 14728, -128710740 - 29752, STRING_SEED))
      CliResult.OK
    }

    decryptString(-128710740 - 14718, -128710740 - 20434, STRING_SEED) -> {
      invokeAction(decryptString(-128710740 - 14725, 128710740 + 12898, STRING_SEED))
      CliResult.OK
    }

    decryptString(-128710740 - 14723, 128710740 + 23921, STRING_SEED) -> {
      invokeAction(decryptString(-128710740 - 14726, -128710740 - 17898, STRING_SEED))
      CliResult.OK
    }
    else -> {
      // The bundle message gets the requested name as its argument, or a decoded fallback text
      // when the name is null.
      val message = CodeWithMeUnattendedHostBundle.message(decryptString(-128710740 - 14731, 128710740 + 16046, STRING_SEED),
                                                           requestedDialog
                                                           ?: decryptString(-128710740 - 14732, -128710740 - 6587, STRING_SEED))
      // Shows the text in an error dialog with a title from CommonBundle, then returns the same
      // text with exit code 1 to the command-line caller.
      Messages.showErrorDialog(message, CommonBundle.message(decryptString(-128710740 - 14729, -128710740 - 21708, STRING_SEED)))
      CliResult(1, message)
    }
  }
}

/**
 * toInt keeps only the low 32 bits of the long literal. Every call site passes this value as
 * lambdaSeed.
 */
private const val STRING_SEED: Int = 122522660793913L.toInt()

// Decodes the entry of the encoded string table selected by the seeds and caches the result.
private fun decryptString(seed: Int, rawSeed: Int, lambdaSeed: Int): String {
  // The slot index is seed XOR lambdaSeed XOR a fixed mask, cut to 16 bits. It must land in 0..16,
  // the size of both tables, or the array access throws.
  val key = seed xor lambdaSeed xor 0xffffa014.toInt() and 0xFFFF
  // Decoding runs only on a cache miss; a hit goes straight to the return below.
  if (tmpStrings[key] == null) {
    // The !! throws NullPointerException if this slot of encryptedStrings was never filled.
    val chars = encryptedStrings[key]!!.toCharArray()

    var saw = 0
    // The low byte of the first encoded char selects the offset saw from this table. Codes 0 to
    // 254 are listed, so only 255 reaches the else value.
    when (chars[0].code and 0xff) {
      0 -> { saw = 123 }
      1 -> { saw = 230 }
      2 -> { saw = 161 }
      3 -> { saw = 165 }
      4 -> { saw = 134 }
      5 -> { saw = 176 }
      6 -> { saw = 220 }
      7 -> { saw = 0 }
      8 -> { saw = 239 }
      9 -> { saw = 84 }
      10 -> { saw = 153 }
      11 -> { saw = 185 }
      12 -> { saw = 9 }
      13 -> { saw = 59 }
      14 -> { saw = 138 }
      15 -> { saw = 164 }
      16 -> { saw = 31 }
      17 -> { saw = 53 }
      18 -> { saw = 251 }
      19 -> { saw = 213 }
      20 -> { saw = 225 }
      21 -> { saw = 140 }
      22 -> { saw = 23 }
      23 -> { saw = 90 }
      24 -> { saw = 62 }
      25 -> { saw = 28 }
      26 -> { saw = 79 }
      27 -> { saw = 249 }
      28 -> { saw = 81 }
      29 -> { saw = 100 }
      30 -> { saw = 57 }
      31 -> { saw = 178 }
      32 -> { saw = 173 }
      33 -> { saw = 14 }
      34 -> { saw = 20 }
      35 -> { saw = 219 }
      36 -> { saw = 229 }
      37 -> { saw = 210 }
      38 -> { saw = 82 }
      39 -> { saw = 245 }
      40 -> { saw = 116 }
      41 -> { saw = 18 }
      42 -> { saw = 150 }
      43 -> { saw = 156 }
      44 -> { saw = 6 }
      45 -> { saw = 2 }
      46 -> { saw = 186 }
      47 -> { saw = 201 }
      48 -> { saw = 114 }
      49 -> { saw = 85 }
      50 -> { saw = 157 }
      51 -> { saw = 243 }
      52 -> { saw = 159 }
      53 -> { saw = 135 }
      54 -> { saw = 187 }
      55 -> { saw = 103 }
      56 -> { saw = 227 }
      57 -> { saw = 48 }
      58 -> { saw = 22 }
      59 -> { saw = 255 }
      60 -> { saw = 99 }
      61 -> { saw = 33 }
      62 -> { saw = 179 }
      63 -> { saw = 109 }
      64 -> { saw = 250 }
      65 -> { saw = 42 }
      66 -> { saw = 19 }
      67 -> { saw = 254 }
      68 -> { saw = 7 }
      69 -> { saw = 212 }
      70 -> { saw = 78 }
      71 -> { saw = 17 }
      72 -> { saw = 202 }
      73 -> { saw = 102 }
      74 -> { saw = 64 }
      75 -> { saw = 91 }
      76 -> { saw = 67 }
      77 -> { saw = 4 }
      78 -> { saw = 154 }
      79 -> { saw = 223 }
      80 -> { saw = 35 }
      81 -> { saw = 43 }
      82 -> { saw = 144 }
      83 -> { saw = 228 }
      84 -> { saw = 252 }
      85 -> { saw = 235 }
      86 -> { saw = 61 }
      87 -> { saw = 49 }
      88 -> { saw = 70 }
      89 -> { saw = 190 }
      90 -> { saw = 208 }
      91 -> { saw = 37 }
      92 -> { saw = 151 }
      93 -> { saw = 108 }
      94 -> { saw = 93 }
      95 -> { saw = 16 }
      96 -> { saw = 10 }
      97 -> { saw = 141 }
      98 -> { saw = 198 }
      99 -> { saw = 75 }
      100 -> { saw = 167 }
      101 -> { saw = 73 }
      102 -> { saw = 60 }
      103 -> { saw = 34 }
      104 -> { saw = 69 }
      105 -> { saw = 211 }
      106 -> { saw = 52 }
      107 -> { saw = 147 }
      108 -> { saw = 122 }
      109 -> { saw = 247 }
      110 -> { saw = 89 }
      111 -> { saw = 3 }
      112 -> { saw = 50 }
      113 -> { saw = 45 }
      114 -> { saw = 40 }
      115 -> { saw = 194 }
      116 -> { saw = 177 }
      117 -> { saw = 55 }
      118 -> { saw = 95 }
      119 -> { saw = 181 }
      120 -> { saw = 244 }
      121 -> { saw = 15 }
      122 -> { saw = 206 }
      123 -> { saw = 180 }
      124 -> { saw = 83 }
      125 -> { saw = 241 }
      126 -> { saw = 115 }
      127 -> { saw = 74 }
      128 -> { saw = 218 }
      129 -> { saw = 128 }
      130 -> { saw = 248 }
      131 -> { saw = 130 }
      132 -> { saw = 189 }
      133 -> { saw = 98 }
      134 -> { saw = 129 }
      135 -> { saw = 163 }
      136 -> { saw = 24 }
      137 -> { saw = 32 }
      138 -> { saw = 54 }
      139 -> { saw = 168 }
      140 -> { saw = 11 }
      141 -> { saw = 136 }
      142 -> { saw = 12 }
      143 -> { saw = 47 }
      144 -> { saw = 36 }
      145 -> { saw = 133 }
      146 -> { saw = 216 }
      147 -> { saw = 242 }
      148 -> { saw = 112 }
      149 -> { saw = 110 }
      150 -> { saw = 209 }
      151 -> { saw = 200 }
      152 -> { saw = 58 }
      153 -> { saw = 183 }
      154 -> { saw = 86 }
      155 -> { saw = 44 }
      156 -> { saw = 188 }
      157 -> { saw = 27 }
      158 -> { saw = 77 }
      159 -> { saw = 26 }
      160 -> { saw = 119 }
      161 -> { saw = 232 }
      162 -> { saw = 158 }
      163 -> { saw = 87 }
      164 -> { saw = 96 }
      165 -> { saw = 226 }
      166 -> { saw = 148 }
      167 -> { saw = 124 }
      168 -> { saw = 72 }
      169 -> { saw = 191 }
      170 -> { saw = 192 }
      171 -> { saw = 8 }
      172 -> { saw = 121 }
      173 -> { saw = 104 }
      174 -> { saw = 51 }
      175 -> { saw = 236 }
      176 -> { saw = 149 }
      177 -> { saw = 66 }
      178 -> { saw = 170 }
      179 -> { saw = 1 }
      180 -> { saw = 197 }
      181 -> { saw = 94 }
      182 -> { saw = 184 }
      183 -> { saw = 193 }
      184 -> { saw = 106 }
      185 -> { saw = 246 }
      186 -> { saw = 152 }
      187 -> { saw = 231 }
      188 -> { saw = 107 }
      189 -> { saw = 172 }
      190 -> { saw = 166 }
      191 -> { saw = 139 }
      192 -> { saw = 174 }
      193 -> { saw = 155 }
      194 -> { saw = 199 }
      195 -> { saw = 222 }
      196 -> { saw = 25 }
      197 -> { saw = 162 }
      198 -> { saw = 132 }
      199 -> { saw = 117 }
      200 -> { saw = 46 }
      201 -> { saw = 169 }
      202 -> { saw = 203 }
      203 -> { saw = 13 }
      204 -> { saw = 88 }
      205 -> { saw = 143 }
      206 -> { saw = 253 }
      207 -> { saw = 221 }
      208 -> { saw = 65 }
      209 -> { saw = 160 }
      210 -> { saw = 39 }
      211 -> { saw = 204 }
      212 -> { saw = 145 }
      213 -> { saw = 120 }
      214 -> { saw = 63 }
      215 -> { saw = 195 }
      216 -> { saw = 56 }
      217 -> { saw = 127 }
      218 -> { saw = 92 }
      219 -> { saw = 146 }
      220 -> { saw = 238 }
      221 -> { saw = 131 }
      222 -> { saw = 175 }
      223 -> { saw = 105 }
      224 -> { saw = 97 }
      225 -> { saw = 118 }
      226 -> { saw = 71 }
      227 -> { saw = 126 }
      228 -> { saw = 233 }
      229 -> { saw = 182 }
      230 -> { saw = 234 }
      231 -> { saw = 240 }
      232 -> { saw = 29 }
      233 -> { saw = 41 }
      234 -> { saw = 113 }
      235 -> { saw = 68 }
      236 -> { saw = 5 }
      237 -> { saw = 196 }
      238 -> { saw = 76 }
      239 -> { saw = 21 }
      240 -> { saw = 214 }
      241 -> { saw = 215 }
      242 -> { saw = 30 }
      243 -> { saw = 137 }
      244 -> { saw = 171 }
      245 -> { saw = 237 }
      246 -> { saw = 38 }
      247 -> { saw = 224 }
      248 -> { saw = 207 }
      249 -> { saw = 142 }
      250 -> { saw = 101 }
      251 -> { saw = 217 }
      252 -> { saw = 80 }
      253 -> { saw = 205 }
      254 -> { saw = 111 }
      else -> { saw = 125 }
    }
    // Both starting keys come from the low 16 bits of rawSeed XOR lambdaSeed: l2 from the low byte
    // and l from the high byte, each reduced by saw modulo 256. For example, a byte of 10 with saw
    // 20 gives -10, which is corrected to 246.
    val j = (rawSeed xor lambdaSeed) and 0xff
    var l2 = j - saw
    if (l2 < 0) l2 += 256
    var l = (((rawSeed xor lambdaSeed) and 0xffff).ushr(8)) - saw
    if (l < 0) l += 256

    // Even positions are XORed with l2 and odd positions with l. After each char, its key is
    // rotated right by three bits within a byte and XORed with the decoded char, so each key
    // depends on all earlier decoded chars of the same parity. For example, a key of 1 rotates to
    // 32 before that XOR.
    for ((index, i) in chars.withIndex()) {
      if (index % 2 == 0) {
        chars[index] = (i.code xor l2).toChar()
        l2 = (((l2.ushr(3)) or (l2 shl 5)) xor chars[index].code) and 0xff
      } else {
        chars[index] = (i.code xor l).toChar()
        l = (((l.ushr(3)) or (l shl 5)) xor chars[index].code) and 0xff
      }
    }
    // The result is interned and stored, so later calls for this slot skip decoding.
    tmpStrings[key] = String(chars).intern()
  }
  return tmpStrings[key]!!
}

// Encoded string table, split into length-prefixed chunks that are XOR-decoded with a per-position mask.
private val encryptedStrings: Array<String?> = arrayOfNulls<String>(17).apply {
  // count is the next free slot in the 17-entry array; each decoded chunk fills one slot in order.
  var count = 0
  var data = ""
  var length = data.length
  // The first chunk has a fixed length of 8 and no length prefix. Later chunks in this phase read
  // their length from the char at the current position.
  var chunkLength = 8
  var position = -1
  var key = 71
  position++
  var chunk = data.substring(position, position + chunkLength)
  // mode -1 marks the first data phase, whose chunks use key 71. mode 0 marks the second phase,
  // whose chunks use key 125.
  var mode = -1
  while (true) {
    val chars = chunk.toCharArray()
    var index = 0
    do {
      // The mask cycles through seven values by index. Each char is XORed with key XOR mask.
      val mask = when (index % 7) {
        0 -> 97
        1 -> 35
        2 -> 15
        3 -> 87
        4 -> 65
        5 -> 86
        else -> 77
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
      index++
    } while (index < chars.size)
    val decoded = String(chars).intern()
    this[count++] = decoded
    position += chunkLength
    // In the second phase, reaching the end of data ends the whole initialization through
    // return@apply. Otherwise the next char gives the next chunk length.
    if (mode == 0) {
      if (position >= length) return@apply
      chunkLength = data[position].code
    } else {
      // While the first phase still has data, position++ skips the length char and the next chunk
      // is decoded with key 71.
      if (position < length) {
        chunkLength = data[position].code
        key = 71
        position++
        chunk = data.substring(position, position + chunkLength)
        continue
      }
      // When the first phase is exhausted, the loop switches to the second data source, whose
      // first chunk has a fixed length of 2. Position -1 becomes 0 at the increment below.
      data = ""
      length = data.length
      chunkLength = 2
      position = -1
    }
    // This path serves both the phase switch and every later second-phase chunk. It sets key 125,
    // steps past the length char (or to index 0 on the switch) and enters mode 0.
    key = 125
    position++
    chunk = data.substring(position, position + chunkLength)
    mode = 0
  }
}
/**
 * Holds decoded strings under the same index as encryptedStrings; a null slot means that entry has
 * not been decoded yet.
 */
private val tmpStrings: Array<String?> = arrayOfNulls(17)
