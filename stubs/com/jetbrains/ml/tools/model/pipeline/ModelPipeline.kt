// Stand-in for the maker's model library: preprocessing followed by a base model, itself a model.
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.tools.model.InputFeatures
import com.jetbrains.ml.tools.model.MLModel

class ModelPipeline<M : MLModel<P>, P>(
  val preprocessing: FeaturesPreprocessing,
  val baseModel: M,
  val info: Map<String, Any?>
) : MLModel<P> {
  override val inputFeatures: InputFeatures get() = baseModel.inputFeatures
  override val predictedType: Class<*> get() = baseModel.predictedType

  override fun predict(features: List<Feature>): P = baseModel.predict(preprocessing.preprocess(features))
}
