// Stand-in for the host's per-editor log of inline-completion fields, grouped by phase.
package com.intellij.codeInsight.inline.completion.logs

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.editor.Editor
import java.util.Collections
import java.util.WeakHashMap

class InlineCompletionLogsContainer {
  enum class Phase { REQUEST, CONTEXT }

  private val logs = LinkedHashMap<Phase, MutableList<EventPair<*>>>()

  fun add(phase: Phase, value: EventPair<*>): Unit = synchronized(logs) { logs.getOrPut(phase) { ArrayList() } += value }

  /**
   * Copies at once, awaiting nothing, unlike the host's, which waits for logs still being added.
   */
  suspend fun awaitAndGetCurrentLogsPhased(): Map<Phase, List<EventPair<*>>> = synchronized(logs) { logs.mapValues { it.value.toList() } }

  companion object {
    private val containers = Collections.synchronizedMap(WeakHashMap<Editor, InlineCompletionLogsContainer>())

    fun create(editor: Editor): InlineCompletionLogsContainer = InlineCompletionLogsContainer().also { containers[editor] = it }

    fun get(editor: Editor): InlineCompletionLogsContainer? = containers[editor]
  }
}
