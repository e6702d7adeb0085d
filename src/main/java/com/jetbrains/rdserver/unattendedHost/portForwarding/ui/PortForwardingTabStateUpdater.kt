/*
 * Keeps the port forwarding tab's shared PortForwardingTabState in step with per-client port
 * events. Each listener callback first drops ports that ForwardedPortUtil reports as non-user TCP
 * ports. It then finds the matching UI row through findForwardedPortUiDataForPort, and either adds
 * or removes a row or sets one of that row's observable properties. Rows created in portAdded are
 * bound to the lifetime given to the constructor. Log text is kept encoded in the companion and
 * decoded on first use into a cache.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import javax.swing.Icon

/**
 * The lifetime is passed to every row built in portAdded; the state is both read for lookups and
 * changed by add and remove.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) :
  PerClientPortListener {

  companion object {
    // Per-character masks applied while unpacking the string blobs
    private val chunkMasks = intArrayOf(4, 5, 58, 76, 36, 27, 44)

    // Shift chosen by the first character of an encoded string
    private val shiftTable = intArrayOf(
      127, 157, 125, 140, 209, 86, 220, 163, 244, 159, 179, 77, 43, 110, 150, 196,
      116, 121, 198, 236, 25, 97, 201, 95, 250, 139, 241, 104, 12, 233, 6, 137,
      130, 147, 22, 14, 131, 245, 19, 232, 176, 192, 83, 39, 191, 203, 248, 1,
      207, 178, 28, 51, 190, 67, 189, 237, 141, 61, 66, 8, 229, 197, 124, 102,
      16, 32, 17, 100, 225, 167, 171, 75, 73, 53, 35, 68, 111, 166, 165, 180,
      247, 7, 57, 200, 82, 13, 254, 33, 50, 118, 135, 96, 194, 84, 112, 173,
      211, 78, 234, 224, 215, 36, 161, 195, 181, 238, 144, 42, 212, 222, 138, 162,
      70, 10, 115, 18, 193, 71, 146, 172, 29, 202, 227, 79, 65, 99, 90, 142,
      81, 186, 253, 106, 155, 64, 101, 255, 148, 91, 59, 188, 26, 89, 44, 30,
      243, 5, 87, 126, 132, 156, 228, 21, 153, 47, 231, 88, 246, 46, 136, 129,
      37, 60, 252, 3, 133, 217, 9, 72, 122, 223, 219, 31, 235, 239, 114, 98,
      38, 152, 177, 24, 154, 208, 63, 230, 185, 143, 40, 85, 93, 214, 204, 134,
      158, 226, 120, 76, 58, 183, 74, 123, 2, 20, 164, 54, 80, 0, 199, 249,
      92, 23, 69, 62, 108, 117, 52, 27, 109, 242, 107, 210, 175, 48, 4, 187,
      168, 15, 216, 11, 113, 105, 240, 149, 174, 184, 103, 55, 94, 213, 251, 169,
      56, 128, 170, 221, 41, 205, 218, 34, 49, 151, 45, 182, 206, 145, 160, 119
    )

    /**
     * Built once when the companion is initialised: the chunks of the first blob come first, then
     * those of the second, and decodeString indexes into this order.
     */
    private val encodedStrings: Array<String> = unpackStrings()
    /**
     * This is a cache filled by decodeString; a slot stays null until that index is first
     * requested.
     */
    private val decodedStrings = arrayOfNulls<String>(13)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    private fun unpackStrings(): Array<String> {
      val result = ArrayList<String>(13)
      unpackBlob("", 8, 42, result)
      unpackBlob("", 13, 12, result)
      return result.toTypedArray()
    }

    // A blob is a sequence of chunks, each preceded by its length (the first length is given)
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
      // offset starts at -1 so the increment below gives 0 on the first pass; on later passes the
      // increment skips the length character.
      var offset = -1
      var length = firstLength
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask cycles every 7 characters, so position 8 uses chunkMasks[1] combined with the
          // blob's key.
          chars[j] = (chars[j].code xor (key xor chunkMasks[j % 7])).toChar()
        }
        out.add(String(chars).intern())
        offset += length
        if (offset >= blob.length) break
        // The character just after a chunk holds the next chunk's length as its code. For example,
        // with a first length of 3, characters 0 to 2 form the chunk, blob[3] gives the next
        // length, and reading resumes at 4.
        length = blob[offset].code
      }
    }

    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the mixed value select the slot in encodedStrings.
      val index = (id xor key xor 0xffffe65f.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index].toCharArray()
      // The low byte of the first encoded character picks the shift that is subtracted from both
      // starting keys.
      val shift = shiftTable[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even key comes from the low byte of seed xor key and the odd key from the next byte.
      // Each is wrapped into 0..255: a byte of 10 with a shift of 20 gives -10, which becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then XORed with the just-decoded
          // character. A key of 1 rotates to 32, and with a decoded 65 it becomes 97. So every
          // even character depends on the previous even one.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Interned and cached, so later calls for the same index return it before any decoding.
      decodedStrings[index] = decoded
      return decoded
    }
  }

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // Ignore port added events in saving state
    if (state.isSaving) return

    // A row matching by instance or by remote port number counts as already listed, so the same
    // port is not added twice.
    val forwardedPortUiData = findForwardedPortUiDataForPort(port)

    // The port is already listed
    if (forwardedPortUiData != null) return

    val forwardedPortData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(forwardedPortData)
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortUiData = findForwardedPortUiDataForPort(port)

    // Unknown ports are logged at info level and leave the state unchanged.
    if (forwardedPortUiData == null) {
      val key = 91743884965786L
      logger.info(decodeString(911460780 - 14313, -911460780 - -16996, key.toInt()))
      return
    }

    state.removeForwardedPort(forwardedPortUiData)
  }

  override fun nameChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldName: String?,
    newName: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortData = findForwardedPortUiDataForPort(port) ?: return

    val nameProperty = forwardedPortData.nameProperty ?: return

    // A null name becomes an empty string, so the property never receives null.
    nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortData = findForwardedPortUiDataForPort(port) ?: return

    val descriptionProperty = forwardedPortData.descriptionProperty ?: return

    descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldIcon: Icon?,
    newIcon: Icon?
  ) {
    // Null icons are ignored
    if (ForwardedPortUtil.isNonUserTcpPort(port) || newIcon == null) return

    val forwardedPortData = findForwardedPortUiDataForPort(port) ?: return

    val iconProperty = forwardedPortData.statusProperty?.icon ?: return

    iconProperty.set(newIcon)
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortData = findForwardedPortUiDataForPort(port) ?: return

    val tooltip = forwardedPortData.tooltipProperty ?: return

    // Unlike name and description, a null tooltip is passed through as null.
    tooltip.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortData = findForwardedPortUiDataForPort(port)

    // If the port isn't listed, there is nothing to mark as read only
    if (forwardedPortData == null) {
      val key = 98626815276275L
      logger.info(decodeString(-1481222070 - 34207, -1481222070 - 44896, key.toInt()))
      return
    }

    // The row stays listed but is flagged read-only. A later tooltipChanged can overwrite the
    // reason set below.
    forwardedPortData.isReadOnlyProperty.set(true)

    // The tooltip shows the reason
    forwardedPortData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newUrl: String
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortData = findForwardedPortUiDataForPort(port) ?: return

    val localPortProperty = forwardedPortData.localPortValueProperty ?: return

    // The exposed URL is written into the row's local-port value.
    localPortProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val forwardedPortData = findForwardedPortUiDataForPort(port)

    // Unknown ports are ignored here without logging, unlike portRemoved and becameReadOnly.
    forwardedPortData?.updateStateDependentData(newState)
  }

  /**
   * The reverse check runs before the exposed check, so a configuration matching both is looked up
   * only among the reverse rows.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    // Pick the list matching the kind of the port
    val relevantList = if (isPerClientReversedForwardedPort(port.configuration)) {
      state.reverseForwardPorts
    } else if (isExposedPort(port.configuration)) {
      state.exposedPorts
    } else  {
      state.directForwardPorts
    }

    // Find port data matching the event port that was registered in relevantList
    val foundPortData = relevantList.firstOrNull {
      val listedForwardedPort = it.forwardedPortProperty.value

      // An equals match against the listed instance, which may be null for a row without a
      // forwarded port yet.
      val isForwardedPortInstanceMatch =  listedForwardedPort != null &&  listedForwardedPort.equals(port)

      // Compare the target port number of the event port with the remote port of the listed data
      val isRemotePortMatch = it.remotePortValueProperty.value.toIntOrNull()?.let { remotePort -> remotePort ==  port.targetPortNumber } ?: false

      // Either test is enough. A row whose remote port text is "8080" matches an event port
      // targeting 8080 even if it is another instance. Text such as "abc" fails toIntOrNull and so
      // never matches by number.
      isForwardedPortInstanceMatch || isRemotePortMatch
    }

    // Every lookup is logged, including misses. On a miss the safe calls put "null" into the
    // concatenated message.
    val key = 100904003891891L
    logger.info(decodeString(1957792590 - 30312, 1957792590 - 13257, key.toInt()) + foundPortData?.name +
                decodeString(1957792590 - 30311, 1957792590 - 18813, key.toInt()) + foundPortData?.forwardedPortProperty?.value)

    return foundPortData
  }
}
