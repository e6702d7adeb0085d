/*
 * Names a feature, fixes its value type, and turns values into Feature instances through with(),
 * which passes the work to the type's instantiate. A declaration's identity is its name plus its
 * type. The description lambda is carried along but ignored by equals and hashCode. Declarations
 * built separately with the same name and type are therefore interchangeable, and the
 * preprocessor's set comparison of expected and received declarations depends on this.
 */
package com.jetbrains.ml.api.feature

class FeatureDeclaration<T>(
  val name: String,
  val lazyDescription: () -> String,
  val type: FeatureValueType<T>
) {
  override fun toString(): String {
    return "${name}($type)"
  }

  fun with(value: T): Feature {
    return type.instantiate(name, lazyDescription, value)
  }

  /**
   * Only one level of wrapping is allowed: calling nullable() on the result of nullable() fails
   * with IllegalArgumentException.
   */
  fun nullable(): FeatureDeclaration<T> {
    require(type !is FeatureValueType.Nullable<*>) {
      "Repeated declaration as 'nullable'"
    }
    return FeatureDeclaration(name, lazyDescription, FeatureValueType.Nullable(type))
  }

  /**
   * Compares name and type only, so two declarations that differ just in description are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FeatureDeclaration<*>

    if (name != other.name) return false
    if (type != other.type) return false

    return true
  }

  override fun hashCode(): Int {
    var result = name.hashCode()
    // Combines the same two fields as equals, so equal declarations always get the same hash.
    result = 31 * result + type.hashCode()
    return result
  }

  companion object {
    /**
     * Reified, so the enum's class comes from the type argument; unlike most other factories it
     * has no default description.
     */
    inline fun <reified T : Enum<*>> enum(name: String, noinline lazyDeclaration: () -> String): FeatureDeclaration<T> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Enum(T::class.java))

    /**
     * The default description is the feature name itself, produced only when the lambda is called.
     */
    fun int(name: String, lazyDeclaration: () -> String = { name }): FeatureDeclaration<Int> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Int)

    fun double(name: String, lazyDeclaration: () -> String = { name }): FeatureDeclaration<Double> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Double)

    fun float(name: String, lazyDeclaration: () -> String = { name }): FeatureDeclaration<Float> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Float)

    fun long(name: String, lazyDeclaration: () -> String = { name }): FeatureDeclaration<Long> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Long)

    fun `class`(name: String, ruleId: String? = null, lazyDeclaration: () -> String): FeatureDeclaration<Class<*>> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Class(ruleId))

    fun boolean(name: String, lazyDeclaration: () -> String = { name }): FeatureDeclaration<Boolean> =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Boolean)

    fun categorical(
      name: String,
      possibleValues: Set<String>?,
      lazyDeclaration: () -> String
    ): FeatureDeclaration<String> {
      return FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Categorical(possibleValues))
    }

    fun embeddingLong(name: String, length: Int?, lazyDeclaration: () -> String) =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.EmbeddingLong(length))

    fun embeddingFloat(name: String, length: Int?, lazyDeclaration: () -> String) =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.EmbeddingFloat(length))

    /**
     * A string feature is a categorical one with null possible values, and its description is its
     * name.
     */
    fun string(name: String): FeatureDeclaration<String> = categorical(name, null) { name }

    fun text(name: String, ruleId: String? = null, lazyDeclaration: () -> String) =
      FeatureDeclaration(name, lazyDeclaration, FeatureValueType.Text(ruleId))
  }
}
