/*
 * Looks up feature values by declaration, throwing IllegalArgumentException when the declaration
 * has no feature.
 */
package com.jetbrains.ml.api.feature

class FeaturesMap(private val features: Map<FeatureDeclaration<*>, Feature>) {
    operator fun <T> get(declaration: FeatureDeclaration<T>): T {
        val feature = features[declaration]
        require(feature != null) { "No feature for $declaration" }
        return feature.value as T
    }
}
