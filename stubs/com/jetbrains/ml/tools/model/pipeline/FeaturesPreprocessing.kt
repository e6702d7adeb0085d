// Stand-in for the maker's model library: a step that rewrites features before a model sees them.
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.Feature

fun interface FeaturesPreprocessing {
  fun preprocess(features: List<Feature>): List<Feature>
}
