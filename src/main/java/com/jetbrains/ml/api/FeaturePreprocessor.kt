package com.jetbrains.ml.api

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarator
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.selectFeatureList

abstract class FeaturePreprocessor : FeatureDeclarator {
  abstract val expectedInputFeatures: List<FeatureDeclaration<*>>

  fun preprocessFeatures(features: Collection<Feature>, featureFilter: FeatureFilter = FeatureFilter.ACCEPT_ALL): List<Feature> {
    // Both sides are compared as sets, so order and repeated declarations are ignored.
    // Declarations match by name and type only.
    val expectedInputFeaturesSet = expectedInputFeatures.toSet()
    val receivedInputFeaturesSet = features.map { it.declaration }.toSet()
    // Fails with IllegalArgumentException listing the unexpected and the absent declarations, so
    // the mismatch can be seen from the message.
    require(expectedInputFeaturesSet == receivedInputFeaturesSet) {
      """
        Feature preprocessor has received input which does not match the list of features it requires as input
        Redundant:   ${receivedInputFeaturesSet - expectedInputFeaturesSet}
        Missing:     ${expectedInputFeaturesSet - receivedInputFeaturesSet}
      """.trimIndent()
    }
    // The same filter goes to the computation and to the final selection, so filtered-out features
    // are dropped even if computed.
    return selectFeatureList(computeFeatures(features, featureFilter), featureFilter)
  }

  /**
   * The actual computation of features should be done in this method.
   *
   * Results are filtered according to [selectFeatureList] afterwards
   *
   * There is no type-level mechanism to ensure that the expected outputs of the preprocessor
   * are really produced by it.
   */
  protected abstract fun computeFeatures(
    features: Collection<Feature>,
    featureFilter: FeatureFilter
  ): List<Feature>
}
