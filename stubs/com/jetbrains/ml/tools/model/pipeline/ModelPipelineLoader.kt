// Stand-in for the maker's model library: loads a logistic classifier from a plain text format.
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.tools.model.InputFeatures
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostClassesProbabilities
import java.io.InputStream
import kotlin.math.exp

/**
 * One entry a line, `#` starts a comment:
 * `info <key> <value>` (an Int, Long or Double where the value reads as one), `bias <number>`,
 * `<int|long|float|double|boolean> <feature> <weight>`, `string <feature> <value> <weight>`.
 * The probability of class "true" is the logistic function of the bias plus each present feature's
 * value times its weight (a string feature adds its weight when it has that value).
 */
object ModelPipelineLoader {
  fun loadBlocking(stream: InputStream): ModelPipeline<*, *> {
    val info = LinkedHashMap<String, Any?>()
    val terms = ArrayList<Pair<FeatureDeclaration<*>, (Any?) -> Double>>()
    var bias: Double? = null
    stream.bufferedReader().readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
      val parts = line.split(Regex("\\s+"))
      fun weight(index: Int) = parts.getOrNull(index)?.toDouble() ?: throw IllegalArgumentException("No weight in '$line'")
      when (parts[0]) {
        "info" -> info[parts[1]] = parts.drop(2).joinToString(" ").let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDoubleOrNull() ?: it }
        "bias" -> bias = weight(1)
        "int" -> weight(2).let { w -> terms += FeatureDeclaration.int(parts[1]) to { v -> (v as Int) * w } }
        "long" -> weight(2).let { w -> terms += FeatureDeclaration.long(parts[1]) to { v -> (v as Long) * w } }
        "float" -> weight(2).let { w -> terms += FeatureDeclaration.float(parts[1]) to { v -> (v as Float) * w } }
        "double" -> weight(2).let { w -> terms += FeatureDeclaration.double(parts[1]) to { v -> (v as Double) * w } }
        "boolean" -> weight(2).let { w -> terms += FeatureDeclaration.boolean(parts[1]) to { v -> if (v as Boolean) w else 0.0 } }
        "string" -> weight(3).let { w -> terms += FeatureDeclaration.string(parts[1]) to { v -> if (v == parts[2]) w else 0.0 } }
        else -> throw IllegalArgumentException("Unknown model line '$line'")
      }
    }
    val model = LogisticModel(bias ?: throw IllegalArgumentException("The model has no bias"), terms)
    return ModelPipeline(FeaturesPreprocessing { it }, model, info)
  }

  private class LogisticModel(
    private val bias: Double,
    private val terms: List<Pair<FeatureDeclaration<*>, (Any?) -> Double>>
  ) : MLModel<CatBoostClassesProbabilities> {
    override val inputFeatures = InputFeatures(terms.map { it.first }.toSet())
    override val predictedType: Class<*> = CatBoostClassesProbabilities::class.java

    override fun predict(features: List<Feature>): CatBoostClassesProbabilities {
      val values = features.associate { it.declaration to it.value }
      val sum = bias + terms.sumOf { (declaration, term) -> if (declaration in values) term(values[declaration]) else 0.0 }
      val probability = 1.0 / (1.0 + exp(-sum))
      return CatBoostClassesProbabilities(mapOf("true" to probability, "false" to 1.0 - probability))
    }
  }
}
