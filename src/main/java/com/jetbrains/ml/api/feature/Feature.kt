/*
 * Binds a single value to its declaration and to a per-instance metadata map. Each concrete
 * subclass of TypedFeature fixes a FeatureValueType. The declaration is rebuilt on every read from
 * the stored name, the description lambda and that type. Two features with the same name, type and
 * value therefore compare equal, and their metadata plays no part in equality or hashing. Metadata
 * is mutable and held by each instance, so adding a key to one feature leaves an equal feature
 * unchanged.
 */
package com.jetbrains.ml.api.feature

/**
 * A value bound to its [FeatureDeclaration], with optional metadata attached.
 */
sealed class Feature {
  abstract val declaration: FeatureDeclaration<*>
  abstract val value: Any?

  fun putMetadata(key: Any, value: Any): Any? {
    return metadata.put(key, value)
  }

  fun getMetadata(key: Any): Any? {
    return metadata[key]
  }

  /**
   * Left out of equals and hashCode, so attaching metadata does not change how a feature behaves
   * as a map key or a set element.
   */
  private val metadata: MutableMap<Any, Any> = mutableMapOf()


  override fun equals(other: Any?): kotlin.Boolean {
    if (other !is Feature) return false
    return other.declaration == declaration && other.value == value
  }

  override fun hashCode(): kotlin.Int {
    // A null value hashes to 0 through Kotlin's nullable hashCode, so the result is just the
    // declaration's hash.
    return declaration.hashCode().xor(value.hashCode())
  }

  override fun toString(): String {
    return "${declaration.name}{value=$value, type=${declaration.type}, metadata=${metadata}}"
  }

  sealed class TypedFeature<T>(
    val name: String,
    private val lazyDescription: () -> String,
    override val value: T
  ) : Feature() {
    abstract val valueType: FeatureValueType<T>
    /**
     * A new declaration is built on each access. FeatureDeclaration equality looks only at name
     * and type, so these fresh instances still compare equal across calls and across features.
     */
    override val declaration: FeatureDeclaration<*>
      get() = FeatureDeclaration(name, lazyDescription, valueType)

  }

  /** Most basic features */
  class Enum<T : kotlin.Enum<*>>(name: String, lazyDescription: () -> String, value: T) :
    TypedFeature<T>(name, lazyDescription, value) {
    /**
     * Takes the runtime class of the given constant, not the type parameter.
     */
    override val valueType = FeatureValueType.Enum(value::class.java)
  }

  class Int(name: String, lazyDescription: () -> String, value: kotlin.Int) :
    TypedFeature<kotlin.Int>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Int
  }

  class Boolean(name: String, lazyDescription: () -> String, value: kotlin.Boolean) :
    TypedFeature<kotlin.Boolean>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Boolean
  }

  class Text(name: String, ruleId: String?, lazyDescription: () -> String, value: kotlin.String) :
    TypedFeature<String>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Text(ruleId)
  }

  class Float(name: String, lazyDescription: () -> String, value: kotlin.Float) :
    TypedFeature<kotlin.Float>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Float
  }

  class Double(name: String, lazyDescription: () -> String, value: kotlin.Double) :
    TypedFeature<kotlin.Double>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Double
  }

  class Long(name: String, lazyDescription: () -> String, value: kotlin.Long) :
    TypedFeature<kotlin.Long>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Long
  }

  class Class(name: String, customRuleId: String?, lazyDescription: () -> String, value: java.lang.Class<*>) :
    TypedFeature<java.lang.Class<*>>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Class(customRuleId)
  }

  class Nullable<T>(
    name: String,
    lazyDescription: () -> String,
    value: T,
    val baseType: FeatureValueType<T>
  ) : TypedFeature<T>(name, lazyDescription, value) {
    /**
     * Wraps the given base type, so a nullable Int feature's declaration has type Nullable(Int)
     * rather than Int.
     */
    override val valueType = FeatureValueType.Nullable(baseType)
  }


  class Categorical(
    name: String,
    lazyDescription: () -> String,
    value: String,
    possibleValues: Set<String>?
  ) : TypedFeature<String>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.Categorical(possibleValues)
  }

  class EmbeddingLong(
    name: String,
    length: kotlin.Int?,
    lazyDescription: () -> String,
    value: LongArray
  ) : TypedFeature<LongArray>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.EmbeddingLong(length)
  }

  class EmbeddingFloat(
    name: String,
    length: kotlin.Int?,
    lazyDescription: () -> String,
    value: FloatArray
  ) : TypedFeature<FloatArray>(name, lazyDescription, value) {
    override val valueType = FeatureValueType.EmbeddingFloat(length)
  }
}
