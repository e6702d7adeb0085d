// Stand-in for the maker's model library: a model predicting a value of type P from features.
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature

interface MLModel<P> {
  val inputFeatures: InputFeatures
  val predictedType: Class<*>

  fun predict(features: List<Feature>): P
}
