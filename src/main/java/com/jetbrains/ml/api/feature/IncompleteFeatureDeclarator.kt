package com.jetbrains.ml.api.feature

/**
 * A declarator whose set of features is not known in advance.
 */
interface IncompleteFeatureDeclarator : FeatureDeclarator {
  /**
   * Always throws, so callers must use getPartialFeaturesDeclaration, which returns only the
   * declarations known in advance.
   */
  override fun getFeatureDeclarations(): List<FeatureDeclaration<*>> {
    throw IllegalAccessError("Obsolete descriptor does not provide a description declaration")
  }

  /**
   *  Always true, as the declared features are not known in advance.
   */
  override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean = true

  /**
   * Declarations of the features that are known in advance; none by default.
   */
  fun getPartialFeaturesDeclaration(): List<FeatureDeclaration<*>> = emptyList()

  fun handleNonDeclaredFeatures(nonDeclaredFeatures: List<Feature>)
}
