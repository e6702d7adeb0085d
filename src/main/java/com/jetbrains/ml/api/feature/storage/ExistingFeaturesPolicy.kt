package com.jetbrains.ml.api.feature.storage

import com.jetbrains.ml.api.feature.Feature

/** Specifies how to update features in the [FeatureCache] for a given key when new features are put. */
fun interface ExistingFeaturesPolicy : (MutableMap<String, Feature>, Collection<Feature>) -> Unit {
    /**
     * All three policies key features by declaration name, so two features in one batch with the
     * same name collapse to the last one. ASSERT_EMPTY checks before writing, so a rejected put
     * leaves the existing features unchanged.
     */
    companion object {
        /** If there were any features, they will be removed. */
        val REPLACE = ExistingFeaturesPolicy { existing, new -> existing.apply { clear(); putAll(new.associateBy { it.declaration.name }) } }

        /** Existing features are kept. Duplicate features with the same names will be overwritten by the latest added features. */
        val EXTEND = ExistingFeaturesPolicy { existing, new -> existing.putAll(new.associateBy { it.declaration.name }) }

        /**
         * Add features to an existing record only if none were present.
         *
         * @throws IllegalArgumentException if there were already features for this key.
         */
        val ASSERT_EMPTY = ExistingFeaturesPolicy { existing, new -> require(existing.isEmpty()); existing.putAll(new.associateBy { it.declaration.name }) }
    }
}
