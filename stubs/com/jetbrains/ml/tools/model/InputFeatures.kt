// Stand-in for the maker's model library: the features a model takes as input.
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration

class InputFeatures(val declarations: Set<FeatureDeclaration<*>>) {
  /** The given features that the model takes, by name and type; the others are dropped. */
  fun selectFeatures(features: List<Feature>): List<Feature> = features.filter { it.declaration in declarations }
}
