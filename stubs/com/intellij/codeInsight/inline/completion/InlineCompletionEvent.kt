// Stand-in for the host's inline-completion request events.
package com.intellij.codeInsight.inline.completion

interface InlineCompletionEvent {
  /** Completion invoked explicitly by the user. */
  data object DirectCall : InlineCompletionEvent
}
