package com.intellij.ml.inline.completion.trigger

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.tools.model.pipeline.FeaturesPreprocessing

/**
 * Drops features whose value is NaN or an empty string, so the model sees them as missing.
 */
object NanAndEmptyStringCleaner : FeaturesPreprocessing {
  /**
   * Only NaN and "" are dropped. Blank strings, infinities and null values are kept.
   */
  override fun preprocess(features: List<Feature>): List<Feature> = features.filterNot {
    when (val value = it.value) {
      is Double -> value.isNaN()
      is Float -> value.isNaN()
      is String -> value.isEmpty()
      else -> false
    }
  }
}
