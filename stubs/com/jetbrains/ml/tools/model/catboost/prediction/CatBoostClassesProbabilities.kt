// Stand-in for the maker's model library: a classifier's probability for each class name.
package com.jetbrains.ml.tools.model.catboost.prediction

data class CatBoostClassesProbabilities(val probabilities: Map<String, Double>)
