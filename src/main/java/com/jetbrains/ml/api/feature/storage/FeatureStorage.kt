package com.jetbrains.ml.api.feature.storage

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarator
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.selectFeatureList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * Abstract class for storing and retrieving feature objects.
 *
 * How features put under an already used key are handled is chosen by the [ExistingFeaturesPolicy] passed to [putFeatures].
 *
 * @param cacheFactory A factory function that creates the cache for storing features.
 */
abstract class FeatureStorage(cacheFactory: () -> FeatureCache = { FeatureCache() }) : FeatureDeclarator, FeatureStorageView {
    // Access to the features cache is guarded by a read-write lock
    private val lock = ReentrantReadWriteLock()
    // The cache is created once per storage and is only touched under lock, so a cache from
    // cacheFactory need not be thread-safe for putFeatures and getFeatures.
    private val cache = cacheFactory()

    /**
     * Generates and stores features for a given [key].
     *
     * @param key (Optional) The key under which the features will be stored. Use the default value if there is only one set of features that will be stored.
     * @param addToExisting (Optional) Specifies how to update features if some features are already stored under the same [key].
     * @param lazyFeatures A function that provides the set of features to be stored with the given [key].
     */
    fun putFeatures(key: Any = Unit, addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE, lazyFeatures: () -> Collection<Feature>) = lock.write { cache.put(key, selectFeatureList(lazyFeatures(), null), addToExisting) }

    // TODO: sort the output list based on the order of classNames and, inside the class, on the order of feature names
    override fun getFeatures(instances: Collection<Any>, filter: FeatureFilter): Map<Any, List<Feature>>
        = lock.readLock().withLock { cache[instances].mapValues { FeatureFilter.filterWith(it.value, filter) }.mapValues { selectFeatureList(it.value, filter) } }

    // getValue throws NoSuchElementException when the key is absent from the map the cache
    // returns, so asking for a key that was never stored fails rather than yielding an empty list.
    override fun getFeatures(instance: Any, filter: FeatureFilter): List<Feature>
        = lock.readLock().withLock { cache[listOf(instance)].getValue(instance).let { FeatureFilter.filterWith(it, filter) }.let { selectFeatureList(it, filter) } }

    // The storage returned by of takes its declarations from FeatureDeclarator.of, while the cache
    // still comes from the default factory.
    companion object {
        /**
         * Creates a new instance of [FeatureStorage] for a given array of FeatureDeclarations.
         *
         * @param declarations The array of FeatureDeclarations.
         * @return A new instance of [FeatureStorage].
         */
        fun of(vararg declarations: FeatureDeclaration<*>): FeatureStorage = of(declarations.toList())

        /**
         * Creates a new instance of [FeatureStorage] for a given list of FeatureDeclarations.
         *
         * @param declarations The list of FeatureDeclarations.
         * @return A new instance of [FeatureStorage].
         */
        fun of(declarations: List<FeatureDeclaration<*>>): FeatureStorage = object : FeatureStorage(), FeatureDeclarator by FeatureDeclarator.of(declarations) {}
    }
}
