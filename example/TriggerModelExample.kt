/*
 * Loads a trigger model from a file and runs it once for an empty editor stub. Unless --no-logs is
 * given, a logs container is created for that editor and filled with one event pair per
 * phase.field=kind:value argument, built by toEventPair. --direct chooses the direct-call event. A
 * failed prediction is printed instead of thrown.
 */
package example

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.ClassEventField
import com.intellij.internal.statistic.eventLog.events.DoubleEventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.FloatEventField
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.trigger.TriggerModel
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Scores one inline-completion request:
 * `<model file> [--direct] [--no-logs] [phase.field=kind:value ...]`, the phase being request or
 * context, the kind int, long, float, double, boolean or class, or else a validation rule such as
 * `regexp#version` or `util#lang` for a string field.
 */
fun main(args: Array<String>) {
  val model = TriggerModel(File(args[0]).inputStream())
  val editor = object : Editor {}
  if ("--no-logs" !in args) {
    val logs = InlineCompletionLogsContainer.create(editor)
    for (arg in args.drop(1).filter { '=' in it }) {
      // Splits at the first dot only: request.a.b gives phase request and name a.b. An argument
      // with no dot makes the destructuring throw.
      val (phase, name) = arg.substringBefore('=').split('.', limit = 2)
      // Splits at the first colon, so the value itself may contain colons.
      val (kind, value) = arg.substringAfter('=').split(':', limit = 2)
      // The phase is upper-cased before the enum lookup, which throws for a name the enum lacks.
      logs.add(InlineCompletionLogsContainer.Phase.valueOf(phase.uppercase()), toEventPair(name, kind, value))
    }
  }
  val event = if ("--direct" in args) InlineCompletionEvent.DirectCall else object : InlineCompletionEvent {}
  println(runCatching { runBlocking { model.run(event, editor) } }.getOrElse { "prediction failed: $it" })
}

/**
 * Any kind not listed is taken as a validation rule and wrapped in braces: kind regexp#version
 * gives the rule {regexp#version} for a string field.
 */
private fun toEventPair(name: String, kind: String, value: String): EventPair<*> = when (kind) {
  "int" -> IntEventField(name) with value.toInt()
  "long" -> LongEventField(name) with value.toLong()
  "float" -> FloatEventField(name) with value.toFloat()
  "double" -> DoubleEventField(name) with value.toDouble()
  "boolean" -> BooleanEventField(name) with value.toBoolean()
  "class" -> ClassEventField(name) with Class.forName(value)
  "util#lang" -> PrimitiveEventField<Language>(name, listOf("{util#lang}")) with Language(value)
  else -> PrimitiveEventField<String>(name, listOf("{$kind}")) with value
}
