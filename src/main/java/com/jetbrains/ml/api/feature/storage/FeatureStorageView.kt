package com.jetbrains.ml.api.feature.storage

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureFilter

/**
 * Retrieve features stored for one or more keys.
 *
 * @see FeatureStorage
 */
interface FeatureStorageView {
    /**
     * Returns a map of all available features in the cache for the given keys.
     *
     * @param instances A collection of keys used to store features in [FeatureStorage]
     * @param filter Only include features specified by this filter (default: [AcceptAll][FeatureFilter.ACCEPT_ALL])
     */
    fun getFeatures(instances: Collection<Any>, filter: FeatureFilter = FeatureFilter.ACCEPT_ALL): Map<Any, List<Feature>>

    /**
     * Returns a list of all available features in the cache for a given key.
     *
     * @param instance The key used to store features in [FeatureStorage]
     * @param filter Only include features specified by this filter (default: [AcceptAll][FeatureFilter.ACCEPT_ALL])
     */
    fun getFeatures(instance: Any = Unit, filter: FeatureFilter = FeatureFilter.ACCEPT_ALL): List<Feature>
}
