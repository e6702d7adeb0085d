package com.jetbrains.ml.api.feature.storage

import com.jetbrains.ml.api.feature.Feature

/**
 * Features stored by key, each key's features by declaration name. Not thread-safe: [FeatureStorage]
 * guards it.
 */
class FeatureCache {
    private val features = HashMap<Any, MutableMap<String, Feature>>()

    fun put(key: Any, newFeatures: Collection<Feature>, policy: ExistingFeaturesPolicy) {
        // A new key starts with a LinkedHashMap, so features keep their insertion order.
        val existing = features[key] ?: LinkedHashMap()
        // The policy changes the map in place. If it throws, a key not yet stored stays absent.
        policy(existing, newFeatures)
        features[key] = existing
    }

    /** Only the keys that hold features are in the result. */
    operator fun get(keys: Collection<Any>): Map<Any, List<Feature>> =
        keys.mapNotNull { key -> features[key]?.let { key to it.values.toList() } }.toMap()
}
