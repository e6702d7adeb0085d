/*
 * Each subtype describes one kind of feature value and builds the matching Feature subclass
 * through instantiate, from a name, a lazy description and a value. It passes along its own
 * parameters, such as a rule id, possible values or an embedding length. As data classes and data
 * objects, kinds are equal exactly when their class and parameters match. Nullable wraps another
 * kind and hands it on as the base type.
 */
package com.jetbrains.ml.api.feature

/**
 * The kind of a feature's value; [instantiate] binds a value of this kind into its [Feature].
 * Kinds compare by their parameters, so declarations of the same name and kind are equal.
 */
sealed class FeatureValueType<T> {
  /**
   * The only way a kind turns a value into a Feature; InNamespaceUtil calls it with the prefixed
   * name to rebuild a feature of the same type.
   */
  abstract fun instantiate(name: String, lazyDescription: () -> String, value: T): Feature

  /**
   * Two Enum kinds are equal only for the same enum class.
   */
  data class Enum<T : kotlin.Enum<*>>(val enumClass: java.lang.Class<out T>) : FeatureValueType<T>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: T): Feature =
      Feature.Enum(name, lazyDescription, value)
  }

  /**
   * A data object has a single instance, so every Int kind equals every other.
   */
  data object Int : FeatureValueType<kotlin.Int>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: kotlin.Int): Feature =
      Feature.Int(name, lazyDescription, value)
  }

  data object Boolean : FeatureValueType<kotlin.Boolean>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: kotlin.Boolean): Feature =
      Feature.Boolean(name, lazyDescription, value)
  }

  data object Float : FeatureValueType<kotlin.Float>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: kotlin.Float): Feature =
      Feature.Float(name, lazyDescription, value)
  }

  data object Double : FeatureValueType<kotlin.Double>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: kotlin.Double): Feature =
      Feature.Double(name, lazyDescription, value)
  }

  data object Long : FeatureValueType<kotlin.Long>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: kotlin.Long): Feature =
      Feature.Long(name, lazyDescription, value)
  }

  /**
   * Text(null) and Text with a rule id are different kinds, and the rule id is passed on to the
   * feature.
   */
  data class Text(val ruleId: String?) : FeatureValueType<String>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: String): Feature =
      Feature.Text(name, ruleId, lazyDescription, value)
  }

  data class Class(val ruleId: String?) : FeatureValueType<java.lang.Class<*>>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: java.lang.Class<*>): Feature =
      Feature.Class(name, ruleId, lazyDescription, value)
  }

  /**
   * The value is typed by the base kind; Nullable(Int) equals any other Nullable(Int).
   */
  data class Nullable<T>(val baseType: FeatureValueType<T>) : FeatureValueType<T>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: T): Feature =
      Feature.Nullable(name, lazyDescription, value, baseType)
  }

  data class Categorical(val possibleValues: Set<String>?) : FeatureValueType<String>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: String): Feature =
      Feature.Categorical(name, lazyDescription, value, possibleValues)
  }

  /**
   * A null length is allowed and is passed to the feature as is.
   */
  data class EmbeddingLong(val length: kotlin.Int?) : FeatureValueType<LongArray>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: LongArray): Feature =
      Feature.EmbeddingLong(name, length, lazyDescription, value)
  }

  data class EmbeddingFloat(val length: kotlin.Int?) : FeatureValueType<FloatArray>() {
    override fun instantiate(name: String, lazyDescription: () -> String, value: FloatArray): Feature =
      Feature.EmbeddingFloat(name, length, lazyDescription, value)
  }
}
