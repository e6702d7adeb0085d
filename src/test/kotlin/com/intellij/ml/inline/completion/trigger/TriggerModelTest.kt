/*
 * Checks the trigger model read from a plain-text stream of bias, typed weight and info lines: the
 * score is the sigmoid of the weighted sum, set against the threshold, across load failures,
 * defaults, feature cleaning and phase-prefixed names.
 */
package com.intellij.ml.inline.completion.trigger

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer.Phase
import com.intellij.internal.statistic.eventLog.events.DoubleEventField
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.openapi.editor.Editor
import com.jetbrains.ml.api.feature.FeatureDeclaration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.math.exp

class TriggerModelTest {
  private fun model(text: String) = TriggerModel(text.byteInputStream())
  private fun sigmoid(x: Double) = 1.0 / (1.0 + exp(-x))
  /**
   * Bias 0, weight 1.0 on request.x, and 2.0 when context.s equals "yes"; x = -1 with s = "yes"
   * sums to 1.
   */
  private val linear = "bias 0.0\ndouble request.x 1.0\nstring context.s yes 2.0\n"

  @Test
  fun `run scores the editor's logged fields and answers whether to skip`() = runBlocking {
    val model = model("info version 7\ninfo threshold 0.5\n$linear")
    val editor = object : Editor {}
    // Before anything is logged for the editor, the model has no features to score.
    assertEquals(TriggerModel.Response.Unavailable.UnavailableFeatures, model.run(object : InlineCompletionEvent {}, editor))
    val logs = InlineCompletionLogsContainer.create(editor)
    logs.add(Phase.REQUEST, DoubleEventField("x") with -1.0)
    // x = -1 gives sigmoid(-1) ≈ 0.27, below the 0.5 threshold, so skip is true.
    assertEquals(TriggerModel.Response.Available(sigmoid(-1.0), 0.5, true, 7), model.run(object : InlineCompletionEvent {}, editor))
    logs.add(Phase.CONTEXT, PrimitiveEventField<String>("s", listOf("{regexp#version}")) with "yes")
    // Adding s = "yes" lifts the sum to -1 + 2 = 1, sigmoid(1) ≈ 0.73, so skip turns false.
    assertEquals(TriggerModel.Response.Available(sigmoid(1.0), 0.5, false, 7), model.run(object : InlineCompletionEvent {}, editor))
    assertEquals(TriggerModel.Response.Unavailable.DirectCall, model.run(InlineCompletionEvent.DirectCall, editor))
    logs.add(Phase.REQUEST, PrimitiveEventField<String>("h", listOf("{regexp#hash}")) with "a")
    // A field whose rule is a hash is expected to be refused.
    assertThrows<IllegalArgumentException> { runBlocking { model.run(object : InlineCompletionEvent {}, editor) } }
    // runBlocking returns its last expression, and a JUnit test must return Unit, not the thrown
    // exception.
    Unit
  }

  @Test
  fun `a broken model stream fails to load`() {
    // A bias line without its weight cannot be parsed.
    val response = model("bias\n").predict(emptyMap())
    assertInstanceOf(TriggerModel.Response.Unavailable.FailedToLoad::class.java, response)
  }

  @Test
  fun `version is read as Int or Long or defaults to zero, and no threshold never skips`() {
    val features = mapOf(Phase.REQUEST to listOf(FeatureDeclaration.double("x").with(-5.0)))
    assertEquals(TriggerModel.Response.Available(sigmoid(-5.0), 0.0, false, 3), model("info version 3\n$linear").predict(features))
    // This version exceeds Int's maximum of 2147483647, so it must come back as a Long.
    assertEquals(TriggerModel.Response.Available(sigmoid(-5.0), 0.0, false, 5000000000), model("info version 5000000000\n$linear").predict(features))
    // Without an info line the version is 0 and the threshold 0.0.
    assertEquals(TriggerModel.Response.Available(sigmoid(-5.0), 0.0, false, 0), model(linear).predict(features))
  }

  @Test
  fun `NaN values and empty strings are cleaned and names carry the phase prefix`() {
    val model = model(linear)
    val score = { features: Map<Phase, List<com.jetbrains.ml.api.feature.Feature>> -> (model.predict(features) as TriggerModel.Response.Available).score }
    // The NaN is cleaned away, leaving the bias alone: sigmoid(0) = 0.5.
    assertEquals(0.5, score(mapOf(Phase.REQUEST to listOf(FeatureDeclaration.double("x").with(Double.NaN)))))
    // Under the context phase the name becomes context.x, which has no weight.
    assertEquals(0.5, score(mapOf(Phase.CONTEXT to listOf(FeatureDeclaration.double("x").with(3.0)))))
    val kept = listOf(FeatureDeclaration.string("s").with("a"), FeatureDeclaration.float("f").with(1f))
    assertEquals(kept, NanAndEmptyStringCleaner.preprocess(kept + FeatureDeclaration.string("e").with("") + FeatureDeclaration.float("n").with(Float.NaN)))
    // 3 for request.x plus 2 for context.s gives sigmoid(5).
    assertEquals(sigmoid(5.0), score(mapOf(Phase.REQUEST to listOf(FeatureDeclaration.double("x").with(3.0)), Phase.CONTEXT to listOf(FeatureDeclaration.string("s").with("yes")))))
  }
}
