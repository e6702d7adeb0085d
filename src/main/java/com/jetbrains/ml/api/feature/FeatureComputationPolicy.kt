package com.jetbrains.ml.api.feature

/**
 * How a declarator computes its features: whether it may return features it did not declare, and
 * whether it may leave declared features out.
 */
data class FeatureComputationPolicy(
  val mayComputeUndeclared: Boolean,
  val mayOmitDeclared: Boolean
)
