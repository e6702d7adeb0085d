/*
 * Scores inline-completion trigger events with a classifier pipeline that yields CatBoost class
 * probabilities, read from a stream. The constructor loads the pipeline once and stores the
 * outcome in a private state. run collects phased log entries from the editor's logs container,
 * turns each entry into a model feature, then calls predict. predict reads the state, places each
 * feature in a namespace for its phase and scores the features the pipeline asks for. A failed
 * load and missing logs come back as Unavailable responses, while log fields of unsupported kinds
 * throw during conversion.
 */
package com.intellij.ml.inline.completion.trigger

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer.Phase
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.ClassEventField
import com.intellij.internal.statistic.eventLog.events.DoubleEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.FloatEventField
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.ObjectListEventField
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.InNamespaceUtil
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostClassesProbabilities
import com.jetbrains.ml.tools.model.pipeline.ModelPipeline
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineLoader
import java.io.InputStream

class TriggerModel(modelStream: InputStream) {
  /**
   * The init block always moves this to Loaded or FailedToLoad, because loadModel catches every
   * Throwable.
   */
  private var state: TriggerModelState = TriggerModelState.NotLoaded

  init {
    loadModel(modelStream)
  }

  private fun loadModel(modelStream: InputStream) {
    try {
      val loadedPipeline = ModelPipelineLoader.loadBlocking(modelStream)
      // This check is what makes the unchecked cast below and the cast in predict hold. On a
      // mismatch the IllegalArgumentException is caught below and stored as FailedToLoad.
      require(CatBoostClassesProbabilities::class.java.isAssignableFrom(loadedPipeline.baseModel.predictedType)) {
        "ML model predicts ${loadedPipeline.baseModel.predictedType.name}, " +
        "which is not a kind of ${CatBoostClassesProbabilities::class.java.name}"
      }

      // Rebuilds the pipeline with the base model typed as a CatBoost probability model, keeping
      // the loaded preprocessing and info.
      val model = ModelPipeline(
        loadedPipeline.preprocessing,
        loadedPipeline.baseModel as MLModel<CatBoostClassesProbabilities>,
        info = loadedPipeline.info
      )
      state = TriggerModelState.Loaded(model)
    } catch (e: Throwable) {
      state = TriggerModelState.FailedToLoad(e)
    }
  }

  sealed interface Response {
    data class Available(
      val score: Double,
      val threshold: Double,
      val skip: Boolean,
      val version: Long
    ) : Response

    sealed interface Unavailable : Response {
      data class FailedToLoad(val exception: Throwable) : Unavailable
      data object Loading : Response
      data object UnavailableFeatures : Response
      data object UnavailableLanguage : Response
      data object DirectCall : Response
    }
  }

  /**
   * Each feature is converted to its global form in a namespace made from the lowercased phase
   * name with '.' as separator. This keeps features with the same name in different phases apart.
   */
  private fun flattenFeatures(phase: Phase, features: Collection<Feature>): List<Feature> {
    return object : InNamespaceUtil {
      override val namespace: String = phase.name.lowercase()
      override val namespaceSeparator: Char = '.'

      val featureList = features.map { it.toGlobal() }
    }.featureList
  }

  private fun flattenFeatures(features: Map<Phase, Collection<Feature>>): List<Feature> {
    return features.flatMap { (phase, features) -> flattenFeatures(phase, features) }
  }

  fun predict(features: Map<Phase, Collection<Feature>>): Response {
    // The state is copied to a local so that the smart casts in each branch work on the mutable
    // property.
    return when(val currentState = state) {
      is TriggerModelState.FailedToLoad -> Response.Unavailable.FailedToLoad(currentState.exception)
      is TriggerModelState.Loaded -> ModelPipeline(NanAndEmptyStringCleaner, currentState.model, info = mapOf<String, Any?>()).let {
        // Adds NanAndEmptyStringCleaner in front of the stored pipeline. selectFeatures then keeps
        // only the flattened features that the pipeline declares as inputs.
        val result = it.predict(it.inputFeatures.selectFeatures(flattenFeatures(features))) as CatBoostClassesProbabilities
        // The score is the probability of the class labelled "true", and the !! throws if the
        // model has no such class.
        val score = result.probabilities["true"]!!
        // With no threshold in the model info the threshold is 0.0, so skip is false for any
        // probability of zero or more.
        val threshold = currentState.model.info["threshold"] as Double? ?: 0.0
        // The version may be stored as an Int or a Long. An Int 3 becomes 3L, and a missing key or
        // any other type gives 0.
        val version = currentState.model.info.getOrDefault("version", 0L).let { (it as? Int)?.toLong() ?: (it as? Long) ?: 0L }
        // For example, a score of 0.2 against a threshold of 0.35 gives skip = true.
        Response.Available(score, threshold, score < threshold, version)
      }
      TriggerModelState.NotLoaded -> Response.Unavailable.Loading
    }
  }

  suspend fun run(event: InlineCompletionEvent, editor: Editor): Response {
    // Direct calls skip the model entirely.
    if (event is InlineCompletionEvent.DirectCall) return Response.Unavailable.DirectCall
    // If the editor has no logs container or the awaited logs are null, the result is
    // UnavailableFeatures. Entries that convert to null are dropped.
    val features = InlineCompletionLogsContainer.get(editor)?.awaitAndGetCurrentLogsPhased()?.mapValues {
      it.value.mapNotNull { it.toFeature() }
    } ?: return Response.Unavailable.UnavailableFeatures

    return predict(features)
  }

  /**
   * Builds a feature named after the log field, choosing its type from the field class. Classes
   * and enums become their name strings.
   */
  private fun EventPair<*>.toFeature(): Feature? = when (val field = field) {
    is IntEventField -> FeatureDeclaration.int(field.name).with(data as Int)
    is LongEventField -> FeatureDeclaration.long(field.name).with(data as Long)
    is FloatEventField -> FeatureDeclaration.float(field.name).with(data as Float)
    is DoubleEventField -> FeatureDeclaration.double(field.name).with(data as Double)
    is ClassEventField -> FeatureDeclaration.string(field.name).with((data as Class<*>).name)
    is EnumEventField -> FeatureDeclaration.string(field.name).with((data as Enum<*>).name)
    is BooleanEventField -> FeatureDeclaration.boolean(field.name).with(data as Boolean)
    is PrimitiveEventField -> {
      // Only the first validation rule is checked. A version becomes a string, so a null version
      // becomes "null", and a language becomes its id.
      when(field.validationRule.firstOrNull() as String?) {
        "{regexp#version}" -> FeatureDeclaration.string(field.name).with((data as String?).toString())
        "{util#lang}" -> FeatureDeclaration.string(field.name).with((data as Language).id)
        else -> {
          throw IllegalArgumentException("Field ${field.name} has unsupported validation rule: ${field.validationRule}")
        }
      }
    }
    is ObjectListEventField -> when(field.name) {
      "analyzed_triggered_filters" -> null
      "raw_triggered_filters" -> null
      else -> {
        // Only the two filter lists above are dropped silently. Any other object list stops the
        // whole conversion with this exception.
        throw IllegalArgumentException("Field ${field.name} is an object and should be handeled manually")
      }
    }
    else -> throw IllegalArgumentException("Field ${field.name} has unsupported field type: ${field.javaClass.name}")
  }

  private sealed interface TriggerModelState {
    data object NotLoaded : TriggerModelState
    data class Loaded(val model: ModelPipeline<MLModel<CatBoostClassesProbabilities>, CatBoostClassesProbabilities>) : TriggerModelState
    data class FailedToLoad(val exception: Throwable) : TriggerModelState
  }
}
