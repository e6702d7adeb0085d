package com.jetbrains.ml.api.feature

/**
 * Declares the features that an implementation provides, consumes or stores.
 */
interface FeatureDeclarator {
  fun getFeatureDeclarations(): List<FeatureDeclaration<*>>

  /**
   * True when at least one declared feature passes the filter.
   */
  fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean = getFeatureDeclarations().any { filter.accept(it) }

  fun getFeatureComputationPolicy(): FeatureComputationPolicy

  companion object {
    /**
     * A fixed list under the strictest policy: no undeclared features, and no declared feature
     * left out.
     */
    fun of(declarations: List<FeatureDeclaration<*>>): FeatureDeclarator = object : FeatureDeclarator {
      override fun getFeatureDeclarations(): List<FeatureDeclaration<*>> = declarations

      override fun getFeatureComputationPolicy(): FeatureComputationPolicy = FeatureComputationPolicy(false, false)
    }
  }
}
