package com.jetbrains.ml.api.feature

/**
 * Chooses features by their declarations.
 */
interface FeatureFilter {
  /**
   * Generic so that one filter can judge declarations of every value type.
   */
  fun <T> accept(declaration: FeatureDeclaration<T>): Boolean

  companion object {
    val ACCEPT_ALL: FeatureFilter = object : FeatureFilter {
      override fun <T> accept(declaration: FeatureDeclaration<T>): Boolean = true
    }

    /**
     * Keeps the order of features, and an empty collection gives an empty list.
     */
    fun filterWith(features: Collection<Feature>, filter: FeatureFilter): List<Feature> =
      features.filter { filter.accept(it.declaration) }
  }
}

/**
 * The features that [filter] accepts, in their order; all of them when there is no filter.
 */
fun selectFeatureList(features: Collection<Feature>, filter: FeatureFilter?): List<Feature> =
  if (filter == null) features.toList() else FeatureFilter.filterWith(features, filter)
