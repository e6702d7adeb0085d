/*
 * Exercises the feature API on four command-line values: it builds declarations and features from
 * them, provides them through a lazily building provider and a suspendable one, with and without a
 * name filter and namespace, and stores them under keys with each existing-features policy. It
 * also derives a product feature through a preprocessor and looks features up by declaration.
 * Every step prints its result, and steps that may throw run inside runCatching so the run goes
 * on.
 */
package example

import com.jetbrains.ml.api.FeaturePreprocessor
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
import com.jetbrains.ml.api.feature.suspendable.FeatureProvider as SuspendableFeatureProvider
import com.jetbrains.ml.api.feature.suspendable.FeatureProvider.Companion.inNamespace as inSuspendableNamespace

/** The feature API on the values given: `<int> <double> <text> <category>`. */
fun main(args: Array<String>) {
  // Exactly four values are required; any other count throws IllegalArgumentException with the
  // usage text before any declaration is built.
  require(args.size == 4) { "usage: <int> <double> <text> <category>" }
  val count = FeatureDeclaration.int("count") { "an int" }
  val ratio = FeatureDeclaration.double("ratio") { "a double" }
  val text = FeatureDeclaration.text("text") { "a text" }
  val category = FeatureDeclaration.categorical("category", null) { "a category" }
  // Later steps pick features by position, so this order matters: take(2) is count and ratio, and
  // drop(1) is ratio, text and category. A non-integer first value or a non-numeric second value
  // throws NumberFormatException here.
  val input = listOf(count.with(args[0].toInt()), ratio.with(args[1].toDouble()), text.with(args[2]), category.with(args[3]))

  println("a. features: $input")
  println("   with long/float/boolean/embedding: " + listOf(
    FeatureDeclaration.long("l") { "" }.with(args[0].toLong()), FeatureDeclaration.float("f") { "" }.with(args[1].toFloat()),
    FeatureDeclaration.boolean("b") { "" }.with(args[0].toInt() > 0), FeatureDeclaration.embeddingFloat("e", 2) { "" }.with(floatArrayOf(args[1].toFloat(), 0f))))
  println("   nullable: ${count.nullable()}; twice: ${runCatching { count.nullable().nullable() }.exceptionOrNull()?.message}")
  println("   equal by name and type: ${FeatureDeclaration.int("count") { "other" } == count}; as double: ${FeatureDeclaration.double("count") { "" } == ratio}")
  input[0].putMetadata("source", "command line")
  println("   metadata: ${input[0].getMetadata("source")}")

  val provider = object : FeatureProvider<List<String>>() {
    override fun getFeatureDeclarations() = listOf(count, text)
    override fun computeFeatures(instance: List<String>, filter: FeatureFilter) = buildLazyFeaturesList(filter) {
      // The prints show which of the two lambdas actually run under a filter. instance is the
      // argument list, so index 0 is the int and index 2 the text.
      add(count) { println("   computing count"); instance[0].toInt() }
      add(text) { println("   computing text"); instance[2] }
    }
  }
  // Matches by suffix, so count is still accepted after a namespace prefixes its name; ratio, text
  // and category are rejected.
  val onlyCount = object : FeatureFilter {
    override fun <T> accept(declaration: FeatureDeclaration<T>) = declaration.name.endsWith("count")
  }
  println("b. provided, count only: ${provider.provideFeatures(args.toList(), onlyCount)}")
  println("   in namespace: ${provider.inNamespace("ns").getFeatureDeclarations()} -> ${provider.inNamespace("ns").provideFeatures(args.toList(), onlyCount)}")
  println("   addLazy: ${ArrayList<Feature>().apply { addLazy(onlyCount, ratio) { args[1].toDouble() }; addLazy(onlyCount, count) { args[0].toInt() } }}")

  val suspendable = object : SuspendableFeatureProvider<List<String>>() {
    override fun getFeatureDeclarations() = listOf(ratio, category)
    override suspend fun computeFeatures(instance: List<String>, filter: FeatureFilter) = listOf(ratio.with(instance[1].toDouble()), category.with(instance[3]))
  }
  runBlocking {
    println("c. suspendable: ${suspendable.provideFeatures(args.toList())}")
    println("   in namespace: ${suspendable.inSuspendableNamespace("s", '.').provideFeatures(args.toList())}")
  }

  val storage = FeatureStorage.of(count, ratio, text, category)
  storage.putFeatures("k") { input.take(2) }
  // With EXTEND, text and category are offered on top of the two features already stored under k.
  storage.putFeatures("k", ExistingFeaturesPolicy.EXTEND) { input.drop(2) }
  println("d. extended: ${storage.getFeatures("k")}")
  storage.putFeatures("k", ExistingFeaturesPolicy.REPLACE) { input.take(1) }
  println("   replaced: ${storage.getFeatures("k")}")
  // k already holds features, so ASSERT_EMPTY is tried inside runCatching; the second part prints
  // what k holds afterwards.
  println("   assert empty refused: ${runCatching { storage.putFeatures("k", ExistingFeaturesPolicy.ASSERT_EMPTY) { input } }.isFailure}, kept: ${storage.getFeatures("k")}")
  storage.putFeatures("other", ExistingFeaturesPolicy.ASSERT_EMPTY) { input }
  // never was not stored, and the filter keeps only count among each key's features.
  println("   several keys, count only: ${storage.getFeatures(listOf("k", "other", "never"), onlyCount)}")
  println("   never stored: ${runCatching { storage.getFeatures("never") }.exceptionOrNull()}")

  val preprocessor = object : FeaturePreprocessor() {
    override val expectedInputFeatures = listOf(count, ratio)
    override fun getFeatureDeclarations() = listOf(FeatureDeclaration.double("product") { "" })
    // The two false flags allow neither undeclared results nor omitted declared ones.
    override fun getFeatureComputationPolicy() = FeatureComputationPolicy(false, false)
    // Indexes the given features by declaration and multiplies count by ratio into the product
    // feature; with 3 and 2.5 on the command line the result is 7.5.
    override fun computeFeatures(features: Collection<Feature>, featureFilter: FeatureFilter): List<Feature> {
      val map = FeaturesMap(features.associateBy { it.declaration })
      return listOf(getFeatureDeclarations()[0].with(map[count] * map[ratio]) as Feature)
    }
  }
  println("e. preprocessed: ${preprocessor.preprocessFeatures(input.take(2))}")
  // drop(1) leaves ratio, text and category, so count, one of the expected inputs, is missing; the
  // message of whatever is thrown is printed.
  println("   wrong input: ${runCatching { preprocessor.preprocessFeatures(input.drop(1)) }.exceptionOrNull()?.message}")

  val map = FeaturesMap(input.associateBy { it.declaration })
  println("f. map: ${map[text]}; absent: ${runCatching { map[FeatureDeclaration.int("absent") { "" }] }.exceptionOrNull()?.message}")
  val incomplete = object : IncompleteFeatureDeclarator {
    override fun getPartialFeaturesDeclaration() = listOf(count)
    override fun handleNonDeclaredFeatures(nonDeclaredFeatures: List<Feature>) = println("   not declared: $nonDeclaredFeatures")
    override fun getFeatureComputationPolicy() = FeatureComputationPolicy(true, true)
  }
  println("   incomplete: ${runCatching { incomplete.getFeatureDeclarations() }.exceptionOrNull()}; partial: ${incomplete.getPartialFeaturesDeclaration()}; matches: ${incomplete.couldContainAcceptedFeatures(onlyCount)}")
  // Only count is in the partial declaration, so ratio, text and category are passed as the
  // non-declared features.
  incomplete.handleNonDeclaredFeatures(input.drop(1))
}
