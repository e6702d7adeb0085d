/*
 * Keeps the reactive UI state of a port forwarding tab: ports are held in three lists by kind
 * (reverse, direct, exposed), and a fourth, combined list mirrors them. In the constructor, each
 * kind list is subscribed so that any change to it rebuilds the combined list in the fixed order
 * reverse, direct, exposed. Ports are added and removed through the runtime type of the port,
 * while removal by position treats the three lists as one list joined in that same order. A
 * companion object holds a table of encoded strings, which are decoded on first use and then
 * cached, and one of them forms the error message for an unsupported port type.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor property,
 * including the reactive containers. isSaving and hasNoInputErrors are var, so they can be
 * reassigned, while the other properties are fixed references whose contents change.
 */
data class PortForwardingTabState(
    var isSaving: Boolean = false,
    val hasPorts: Property<Boolean> = Property(false),
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),
    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val isRemote: Property<Boolean> = Property(false),
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
    var hasNoInputErrors: Property<Boolean> = Property(true),
) {
    /**
     * The order here is a contract shared by removeForwardedPortAt and
     * updateAllForwardedPortsList: an index into allForwardedPorts finds the same item in both
     * only while all three walk the lists reverse, direct, exposed.
     */
    val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    init {
        for (list in allListsForForwardedPorts) {
            // The subscription uses Lifetime.Eternal, so it is never ended and stays for the whole
            // life of this object; any change to a kind list rebuilds the combined list in full.
            list.advise(Lifetime.Eternal) {
                updateAllForwardedPortsList()
            }
        }
    }

    /**
     * Maps an index in the joined list to one kind list by subtracting the sizes of the lists
     * before it. Example: with sizes reverse 2, direct 3 and exposed 1, index 4 becomes 2 after
     * reverse and removes direct[2], while index 6 runs past all three lists and returns null.
     */
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        var currentListIndex = index
        for (list in allListsForForwardedPorts) {
            val listSize = list.size
            if (currentListIndex < listSize) {
                // Removing from a kind list fires its change subscription, so allForwardedPorts is
                // rebuilt with no extra call.
                return list.removeAt(currentListIndex)
            } else {
                currentListIndex -= listSize
            }
        }
        return null
    }


    /**
     * The port's concrete type picks its list; a type not matched in findTargetForwardedPortsList
     * throws IllegalStateException before anything is added.
     */
    fun addForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).add(portData)
    }

    /**
     * Ports are added one at a time, so the combined list is rebuilt once for each port. If a
     * later port has an unsupported type, the ports before it stay added.
     */
    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        for (portData in portsData) {
            addForwardedPort(portData)
        }
    }

    /**
     * Removes the first element of the matching kind list that is equal to portData; if there is
     * none, no list changes and no rebuild runs.
     */
    fun removeForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).remove(portData)
    }

    /**
     * The exception message is a decoded string followed by the simple class name of the rejected
     * port.
     */
    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> = when (portUiData) {
        is ForwardedReversePortUiData -> reverseForwardPorts
        is ForwardedExposedPortUiData -> exposedPorts
        is ForwardedDirectPortUiData -> directForwardPorts
        else -> throw IllegalStateException(decodeString(-493680632, 493663254, -493655757) + portUiData::class.java.simpleName)
    }

    /**
     * Rebuilds from scratch instead of applying the single change. The result keeps the order of
     * allListsForForwardedPorts, so positions match those used by removeForwardedPortAt.
     */
    private fun updateAllForwardedPortsList() {
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    /**
     * encodedStrings is filled once when the class initializes, and decodeString turns its entries
     * into text on demand. Both arrays have 34 slots, and a slot index taken from a call's
     * arguments must fall within them.
     */
    private companion object {
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded text: a null slot has not been decoded yet.
         */
        private val decodedStrings = arrayOfNulls<String>(34)

        // Splits the two length-prefixed blobs into the encoded string table
        init {
            // Walks the blob in segments, each preceded by a character that gives its length,
            // except the first, whose length is set directly. Each segment is XOR-decoded into the
            // next slot of strings, and after the first blob the loop loads the second with its
            // own key and first length, then stops.
            val strings = arrayOfNulls<String>(34)
            var count = 0
            var blob = ""
            var length = blob.length
            var segmentLength = 8
            var position = -1
            var key = 10
            var lastBlob = false
            while (true) {
                // Steps over the length character (or, on the first pass, from -1 to 0) so that
                // the substring begins at the segment's first character.
                position++
                val chars = blob.substring(position, position + segmentLength).toCharArray()
                var j = 0
                do {
                    // The mask cycles with period 7 over character positions, so position 8 uses
                    // the same mask as position 1 (8 % 7 = 1).
                    val mask = when (j % 7) {
                        0 -> 94
                        1 -> 101
                        2 -> 23
                        3 -> 64
                        4 -> 22
                        5 -> 59
                        else -> 79
                    }
                    // Each character is XORed with the blob key combined with the position mask.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // count advances once per segment, so slots are filled in the order the segments
                // appear.
                strings[count++] = String(chars).intern()
                position += segmentLength
                // If data remains, the character at position is the length of the next segment,
                // and the loop goes on with it.
                if (position < length) {
                    segmentLength = blob[position].code
                    continue
                }
                // lastBlob is set only when the switch to the second blob is made, so the loop
                // ends after the second blob is used up.
                if (lastBlob) {
                    break
                }
                blob = ""
                length = blob.length
                segmentLength = 0x13
                position = -1
                key = 75
                lastBlob = true
            }
            encodedStrings = strings
        }

        // Decodes an entry of the encoded string table and caches the result
        private fun decodeString(index: Int, seed: Int, salt: Int): String {
            // Masks the combined arguments to 16 bits to form the slot index; a result outside
            // 0..33 makes the array access fail.
            val slot = (index xor salt xor 0x6136) and 0xffff
            // Each slot is decoded at most once, and later calls return the cached string.
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low 8 bits of the first encoded character choose an offset from a fixed
                // 256-entry table; values 0 to 254 are listed, and 255 falls to the else branch.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 207
                    1 -> 220
                    2 -> 186
                    3 -> 37
                    4 -> 200
                    5 -> 153
                    6 -> 7
                    7 -> 50
                    8 -> 110
                    9 -> 127
                    10 -> 232
                    11 -> 47
                    12 -> 54
                    13 -> 23
                    14 -> 72
                    15 -> 202
                    16 -> 26
                    17 -> 152
                    18 -> 114
                    19 -> 1
                    20 -> 234
                    21 -> 183
                    22 -> 168
                    23 -> 181
                    24 -> 108
                    25 -> 214
                    26 -> 192
                    27 -> 198
                    28 -> 145
                    29 -> 46
                    30 -> 112
                    31 -> 154
                    32 -> 52
                    33 -> 244
                    34 -> 51
                    35 -> 116
                    36 -> 43
                    37 -> 221
                    38 -> 61
                    39 -> 15
                    40 -> 103
                    41 -> 203
                    42 -> 31
                    43 -> 123
                    44 -> 235
                    45 -> 73
                    46 -> 225
                    47 -> 137
                    48 -> 17
                    49 -> 18
                    50 -> 109
                    51 -> 99
                    52 -> 42
                    53 -> 63
                    54 -> 107
                    55 -> 35
                    56 -> 68
                    57 -> 247
                    58 -> 85
                    59 -> 20
                    60 -> 83
                    61 -> 141
                    62 -> 120
                    63 -> 228
                    64 -> 36
                    65 -> 11
                    66 -> 211
                    67 -> 5
                    68 -> 115
                    69 -> 224
                    70 -> 150
                    71 -> 81
                    72 -> 13
                    73 -> 229
                    74 -> 9
                    75 -> 199
                    76 -> 215
                    77 -> 133
                    78 -> 254
                    79 -> 239
                    80 -> 223
                    81 -> 231
                    82 -> 233
                    83 -> 22
                    84 -> 193
                    85 -> 67
                    86 -> 176
                    87 -> 102
                    88 -> 245
                    89 -> 226
                    90 -> 117
                    91 -> 163
                    92 -> 66
                    93 -> 55
                    94 -> 29
                    95 -> 164
                    96 -> 171
                    97 -> 56
                    98 -> 84
                    99 -> 218
                    100 -> 82
                    101 -> 53
                    102 -> 236
                    103 -> 194
                    104 -> 4
                    105 -> 230
                    106 -> 182
                    107 -> 60
                    108 -> 135
                    109 -> 97
                    110 -> 242
                    111 -> 94
                    112 -> 80
                    113 -> 252
                    114 -> 57
                    115 -> 101
                    116 -> 142
                    117 -> 241
                    118 -> 2
                    119 -> 227
                    120 -> 130
                    121 -> 212
                    122 -> 178
                    123 -> 75
                    124 -> 10
                    125 -> 121
                    126 -> 222
                    127 -> 189
                    128 -> 118
                    129 -> 209
                    130 -> 131
                    131 -> 21
                    132 -> 119
                    133 -> 251
                    134 -> 213
                    135 -> 25
                    136 -> 105
                    137 -> 30
                    138 -> 151
                    139 -> 3
                    140 -> 27
                    141 -> 156
                    142 -> 59
                    143 -> 70
                    144 -> 175
                    145 -> 205
                    146 -> 201
                    147 -> 169
                    148 -> 170
                    149 -> 158
                    150 -> 157
                    151 -> 210
                    152 -> 134
                    153 -> 238
                    154 -> 87
                    155 -> 143
                    156 -> 174
                    157 -> 16
                    158 -> 111
                    159 -> 139
                    160 -> 248
                    161 -> 237
                    162 -> 93
                    163 -> 197
                    164 -> 144
                    165 -> 140
                    166 -> 184
                    167 -> 95
                    168 -> 177
                    169 -> 124
                    170 -> 162
                    171 -> 155
                    172 -> 159
                    173 -> 206
                    174 -> 113
                    175 -> 160
                    176 -> 196
                    177 -> 6
                    178 -> 90
                    179 -> 166
                    180 -> 188
                    181 -> 71
                    182 -> 40
                    183 -> 148
                    184 -> 19
                    185 -> 96
                    186 -> 106
                    187 -> 204
                    188 -> 172
                    189 -> 185
                    190 -> 249
                    191 -> 39
                    192 -> 180
                    193 -> 64
                    194 -> 76
                    195 -> 129
                    196 -> 44
                    197 -> 128
                    198 -> 208
                    199 -> 187
                    200 -> 41
                    201 -> 126
                    202 -> 132
                    203 -> 32
                    204 -> 58
                    205 -> 173
                    206 -> 255
                    207 -> 253
                    208 -> 48
                    209 -> 49
                    210 -> 167
                    211 -> 149
                    212 -> 100
                    213 -> 74
                    214 -> 8
                    215 -> 86
                    216 -> 38
                    217 -> 12
                    218 -> 28
                    219 -> 136
                    220 -> 161
                    221 -> 246
                    222 -> 88
                    223 -> 62
                    224 -> 33
                    225 -> 77
                    226 -> 146
                    227 -> 89
                    228 -> 125
                    229 -> 79
                    230 -> 179
                    231 -> 104
                    232 -> 45
                    233 -> 138
                    234 -> 165
                    235 -> 98
                    236 -> 14
                    237 -> 217
                    238 -> 216
                    239 -> 250
                    240 -> 243
                    241 -> 122
                    242 -> 92
                    243 -> 240
                    244 -> 24
                    245 -> 91
                    246 -> 0
                    247 -> 78
                    248 -> 190
                    249 -> 219
                    250 -> 147
                    251 -> 65
                    252 -> 195
                    253 -> 69
                    254 -> 191
                    else -> 34
                }
                // seed XOR salt supplies two starting keys: its low byte for even positions and
                // its second byte for odd ones, each reduced by the offset.
                val mixed = seed xor salt
                // Subtracting can go below zero, so 256 is added to wrap the key back into 0..255;
                // for example, byte 10 with offset 30 gives -20, which becomes 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // The characters are decoded in order, and after each one the key for that parity
                // is rotated right by 3 within 8 bits and XORed with the decoded character. For
                // example, key 9 rotates to 33 before the XOR. Every key therefore depends on all
                // earlier output at its parity, so decoding must start at position 0.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interning the result means later calls for the same slot return one shared
                // instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
