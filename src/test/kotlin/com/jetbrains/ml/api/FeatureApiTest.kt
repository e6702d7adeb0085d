/*
 * Exercises the feature API end to end: typed declarations bound to values, blocking and
 * suspendable providers that filter and rename features, a keyed storage with three policies for
 * existing entries, a preprocessor that checks its input set, and the map and partial-declarator
 * helpers. Every test reuses the shared declarations count and name and the two filters, but
 * builds its own providers and storage, so tests do not depend on each other's order. Assertions
 * compare whole lists of bound features, so the order of features within a result matters as much
 * as its contents.
 */
package com.jetbrains.ml.api

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureProvider
import com.jetbrains.ml.api.feature.FeatureProvider.Companion.addLazy
import com.jetbrains.ml.api.feature.FeatureProvider.Companion.inNamespace
import com.jetbrains.ml.api.feature.FeaturesMap
import com.jetbrains.ml.api.feature.IncompleteFeatureDeclarator
import com.jetbrains.ml.api.feature.storage.ExistingFeaturesPolicy
import com.jetbrains.ml.api.feature.storage.FeatureStorage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import com.jetbrains.ml.api.feature.suspendable.FeatureProvider as SuspendableFeatureProvider
import com.jetbrains.ml.api.feature.suspendable.FeatureProvider.Companion.inNamespace as inSuspendableNamespace

class FeatureApiTest {
  /**
   * The lambdas give each declaration's description text; the hashCode check in the first test
   * shows that this text does not affect hashing.
   */
  private val count = FeatureDeclaration.int("count") { "count" }
  private val name = FeatureDeclaration.text("name") { "name" }
  /**
   * Accepts any name ending in "count", so it still accepts "ns/count" and "ns.count" after
   * renaming, which the namespace checks rely on.
   */
  private val onlyCount = object : FeatureFilter {
    override fun <T> accept(declaration: FeatureDeclaration<T>) = declaration.name.endsWith("count")
  }
  /**
   * Matches one full name only, used to check couldContainAcceptedFeatures with and without the
   * namespace prefix.
   */
  private fun exactly(name: String) = object : FeatureFilter {
    override fun <T> accept(declaration: FeatureDeclaration<T>) = declaration.name == name
  }

  private enum class Color { RED }

  @Test
  fun `declarations bind values of each kind and compare by name and type`() {
    // One declaration of each kind, each bound with with(); the order must match the expected
    // classes below entry by entry, and entry 1 is the count feature checked right after.
    val features = listOf(
      FeatureDeclaration.enum<Color>("e") { "" }.with(Color.RED), count.with(1), FeatureDeclaration.boolean("b") { "" }.with(true),
      name.with("x"), FeatureDeclaration.float("f") { "" }.with(1f), FeatureDeclaration.double("d") { "" }.with(1.0),
      FeatureDeclaration.long("l") { "" }.with(1L), FeatureDeclaration.`class`("c") { "" }.with(String::class.java),
      count.nullable().with(2), FeatureDeclaration.categorical("k", setOf("a")) { "" }.with("a"),
      FeatureDeclaration.embeddingLong("el", 1) { "" }.with(longArrayOf(1)), FeatureDeclaration.embeddingFloat("ef", 1) { "" }.with(floatArrayOf(1f)))
    assertEquals(listOf(Feature.Enum::class, Feature.Int::class, Feature.Boolean::class, Feature.Text::class, Feature.Float::class,
      Feature.Double::class, Feature.Long::class, Feature.Class::class, Feature.Nullable::class, Feature.Categorical::class,
      Feature.EmbeddingLong::class, Feature.EmbeddingFloat::class), features.map { it::class })
    assertEquals(count, features[1].declaration)
    // The same name and type with different description text give equal hash codes.
    assertEquals(FeatureDeclaration.int("count") { "other text" }.hashCode(), count.hashCode())
    // The same name with a long type is a different declaration.
    assertNotEquals(FeatureDeclaration.long("count") { "count" }, count)
    assertNotEquals(count, count.nullable())
    // Wrapping an already nullable declaration again is expected to throw
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { count.nullable().nullable() }
    val feature = count.with(1)
    // putMetadata returns the previous value, null for a new key; the equality check two lines
    // down shows that metadata takes no part in equality.
    assertEquals(null, feature.putMetadata("k", "v"))
    assertEquals("v", feature.getMetadata("k"))
    assertEquals(count.with(1), feature)
  }

  @Test
  fun `blocking provider narrows by filter, computes lazily and renames in a namespace`() {
    // Records which lazy blocks actually ran.
    val computed = mutableListOf<String>()
    val provider = object : FeatureProvider<Int>() {
      override fun getFeatureDeclarations() = listOf(count, name)
      // Each add block runs only if the filter accepts its declaration; name.with("leaked") is
      // appended outside the builder, so it ignores the filter.
      override fun computeFeatures(instance: Int, filter: FeatureFilter) = buildLazyFeaturesList(filter) {
        add(count) { computed += "count"; instance }
        add(name) { computed += "name"; "n$instance" }
      } + name.with("leaked")
    }
    // provideFeatures still drops the leaked name feature under onlyCount, so filtering also
    // happens on the returned list.
    assertEquals(listOf(count.with(3)), provider.provideFeatures(3, onlyCount))
    // Only the count block ran, so lazy features are filtered before they are computed.
    assertEquals(listOf("count"), computed)
    // With no filter both blocks run, and the extra feature is kept after them in list order.
    assertEquals(listOf(count.with(3), name.with("n3"), name.with("leaked")), provider.provideFeatures(3))

    // The default separator turns "count" into "ns/count".
    val namespaced = provider.inNamespace("ns")
    assertEquals(listOf("ns/count", "ns/name"), namespaced.getFeatureDeclarations().map { it.name })
    // The renamed feature equals a fresh int declaration named "ns/count" because equality goes by
    // name and type.
    assertEquals(listOf(FeatureDeclaration.int("ns/count") { "" }.with(4)), namespaced.provideFeatures(4, onlyCount))
    assertTrue(namespaced.couldContainAcceptedFeatures(exactly("ns/count")))

    val list = ArrayList<Feature>()
    // The block for a rejected declaration is never called; error() would fail the test if it
    // were.
    list.addLazy(onlyCount, name) { error("must not be computed") }
    list.addLazy(onlyCount, count) { 5 }
    assertEquals(listOf(count.with(5)), list)
  }

  @Test
  fun `suspendable provider provides and renames in a namespace`() = runBlocking {
    val provider = object : SuspendableFeatureProvider<Int>() {
      override fun getFeatureDeclarations() = listOf(count, name)
      // This computeFeatures ignores the filter, so the next assertion shows that provideFeatures
      // itself drops the name feature.
      override suspend fun computeFeatures(instance: Int, filter: FeatureFilter) = listOf(count.with(instance), name.with("n"))
    }
    assertEquals(listOf(count.with(1)), provider.provideFeatures(1, onlyCount))
    // An explicit '.' separator gives "ns.count" instead of "ns/count".
    val namespaced = provider.inSuspendableNamespace("ns", '.')
    assertEquals(listOf("ns.count", "ns.name"), namespaced.getFeatureDeclarations().map { it.name })
    assertEquals(listOf(FeatureDeclaration.int("ns.count") { "" }.with(1)), namespaced.provideFeatures(1, onlyCount))
    assertTrue(namespaced.couldContainAcceptedFeatures(exactly("ns.count")))
    // After renaming, the unprefixed name is no longer accepted.
    assertFalse(namespaced.couldContainAcceptedFeatures(exactly("count")))
  }

  @Test
  fun `storage puts under each policy and gets by keys`() {
    // The storage is limited to these two declarations and returns them in this order.
    val storage = FeatureStorage.of(count, name)
    storage.putFeatures("a") { listOf(count.with(1)) }
    // EXTEND merges into the existing entry: count 2 replaces count 1 and name is added, and the
    // result lists count first even though name was put first.
    storage.putFeatures("a", ExistingFeaturesPolicy.EXTEND) { listOf(name.with("x"), count.with(2)) }
    assertEquals(listOf(count.with(2), name.with("x")), storage.getFeatures("a"))
    // ASSERT_EMPTY throws for a key that already holds features, and the next assertion shows the
    // failed put left the entry unchanged.
    assertThrows<IllegalArgumentException> { storage.putFeatures("a", ExistingFeaturesPolicy.ASSERT_EMPTY) { listOf(count.with(9)) } }
    assertEquals(listOf(count.with(2), name.with("x")), storage.getFeatures("a"))
    // REPLACE drops count 2 and name "x", leaving only name "y".
    storage.putFeatures("a", ExistingFeaturesPolicy.REPLACE) { listOf(name.with("y")) }
    storage.putFeatures("b", ExistingFeaturesPolicy.ASSERT_EMPTY) { listOf(count.with(3), name.with("z")) }
    // In a multi-key get with onlyCount, "a" holds only name and yields an empty list, "b" keeps
    // count 3, and the unknown key is left out of the map; a single-key get of that key throws
    // instead.
    assertEquals(mapOf("a" to emptyList(), "b" to listOf(count.with(3))), storage.getFeatures(listOf("a", "b", "never"), onlyCount))
    assertThrows<NoSuchElementException> { storage.getFeatures("never") }
    assertEquals(listOf(count, name), storage.getFeatureDeclarations())
  }

  @Test
  fun `preprocessor accepts exactly its inputs and names the redundant and missing ones`() {
    val preprocessor = object : FeaturePreprocessor() {
      // The preprocessor expects exactly count as input and declares name as its output.
      override val expectedInputFeatures = listOf(count)
      override fun getFeatureDeclarations() = listOf(name)
      override fun getFeatureComputationPolicy() = FeatureComputationPolicy(false, false)
      // Reads count through a FeaturesMap, so an input of count 2 yields name "n2".
      override fun computeFeatures(features: Collection<Feature>, featureFilter: FeatureFilter) =
        listOf(name.with("n" + FeaturesMap(features.associateBy { it.declaration })[count]))
    }
    assertEquals(listOf(name.with("n2")), preprocessor.preprocessFeatures(listOf(count.with(2))))
    // onlyCount rejects name, the only output, so the result is empty.
    assertEquals(emptyList<Feature>(), preprocessor.preprocessFeatures(listOf(count.with(2)), onlyCount))
    // Passing name instead of count fails, and the message lists name as redundant and count as
    // missing in the format asserted below.
    val error = assertThrows<IllegalArgumentException> { preprocessor.preprocessFeatures(listOf(name.with("x"))) }
    assertTrue(error.message!!.contains("Redundant:   [name(Text(ruleId=null))]"))
    assertTrue(error.message!!.contains("Missing:     [count(Int)]"))
  }

  @Test
  fun `features map fails on absent declarations and incomplete declarators match any filter`() {
    // The map is keyed by declaration and returns the bound value, here 4.
    val map = FeaturesMap(mapOf(count to count.with(4)))
    assertEquals(4, map[count])
    // An absent declaration throws IllegalArgumentException instead of giving null.
    assertThrows<IllegalArgumentException> { map[name] }
    val declarator = object : IncompleteFeatureDeclarator {
      override fun getPartialFeaturesDeclaration() = listOf(name)
      override fun handleNonDeclaredFeatures(nonDeclaredFeatures: List<Feature>) = Unit
      override fun getFeatureComputationPolicy() = FeatureComputationPolicy(true, true)
    }
    // A partial declarator refuses getFeatureDeclarations with IllegalAccessError.
    assertThrows<IllegalAccessError> { declarator.getFeatureDeclarations() }
    assertEquals(listOf(name), declarator.getPartialFeaturesDeclaration())
    // Returns true even for a filter that rejects its only declared name.
    assertTrue(declarator.couldContainAcceptedFeatures(onlyCount))
  }
}
