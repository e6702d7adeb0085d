// Stand-in for the terminal emulator library's terminal: its size and the text on its screen.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.model.TerminalResizeListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the lines the process printed, without colours or cursor movement; an OSC 0 or 2 sequence
 * sets the window title through [onTitle].
 */
class Terminal(initialSize: TermSize, private val onTitle: (String) -> Unit) {
  private val listeners = CopyOnWriteArrayList<TerminalResizeListener>()
  private val lines = mutableListOf(StringBuilder())
  private var escape: StringBuilder? = null

  @Volatile
  var size: TermSize = initialSize
    private set
  val terminalWidth: Int get() = size.columns
  val terminalHeight: Int get() = size.rows

  fun resize(newSize: TermSize, origin: RequestOrigin) {
    size = newSize
    listeners.forEach { it.onResize(newSize, origin) }
  }

  fun addResizeListener(listener: TerminalResizeListener) = listeners.add(listener)

  fun removeResizeListener(listener: TerminalResizeListener) = listeners.remove(listener)

  /** The last screenful of lines. */
  val screenLines: List<String> get() = synchronized(lines) { lines.takeLast(size.rows).map { it.toString() } }

  fun process(chars: CharSequence): Unit = synchronized(lines) {
    for (c in chars) {
      val sequence = escape
      if (sequence != null) {
        sequence.append(c)
        if (sequence.endOfEscape()) {
          escape = null
          if (sequence.startsWith("]0;") || sequence.startsWith("]2;")) onTitle(sequence.substring(3).trimEnd('\u0007', '\u001b', '\\'))
        }
        continue
      }
      when (c) {
        '\u001b' -> escape = StringBuilder()
        '\n' -> lines += StringBuilder()
        '\r', '\u0007' -> Unit
        '\b' -> lines.last().let { if (it.isNotEmpty()) it.setLength(it.length - 1) }
        else -> lines.last().append(c)
      }
    }
  }

  private fun StringBuilder.endOfEscape(): Boolean = when {
    length == 1 -> this[0] != '[' && this[0] != ']'
    this[0] == '[' -> last() in '@'..'~'
    else -> last() == '\u0007' || endsWith("\u001b\\")
  }
}
