/*
 * Computes features for an instance. provideFeatures hands the caller's filter to the subclass's
 * computeFeatures and then runs the result through selectFeatureList. The companion helpers build
 * lists in which a value's compute lambda runs only when the filter accepts its declaration.
 * InNamespace prefixes every declaration and feature name, and converts incoming filters so
 * subclasses see only unprefixed names. inNamespace adapts any existing provider into such a
 * wrapper.
 */
package com.jetbrains.ml.api.feature

abstract class FeatureProvider<T> : FeatureDeclarator {

    /**
     * Provides features for given [instance].
     */
    fun provideFeatures(instance: T, filter: FeatureFilter = FeatureFilter.ACCEPT_ALL): List<Feature> {
        // The filter is passed down so implementations can skip work, but computeFeatures may
        // ignore it, so its output is still selected afterwards.
        val rawFeatures = computeFeatures(instance, filter)
        return selectFeatureList(rawFeatures, filter)
    }

    /**
     * Compute features, [provideFeatures] passes its filter here and selects the result afterwards
     */
    protected abstract fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature>

    abstract override fun getFeatureDeclarations(): List<FeatureDeclaration<*>>

    /**
     * Default policy with both flags false; subclasses may override it.
     */
    override fun getFeatureComputationPolicy(): FeatureComputationPolicy {
        return FeatureComputationPolicy(false, false)
    }

    companion object {
        fun buildLazyFeaturesList(
                filter: FeatureFilter,
                producer: ListFiller.() -> Unit
        ): List<Feature> {
            val list = ArrayList<Feature>()
            // The producer runs with a ListFiller receiver that appends into this list, so the
            // list is complete once the call returns.
            ListFiller(filter, list).producer()
            return list
        }

        fun <T> MutableList<Feature>.addLazy(
                filter: FeatureFilter,
                declaration: FeatureDeclaration<T>,
                compute: () -> T
        ) {
            // compute is invoked only for accepted declarations, so rejected features are never
            // evaluated.
            if (filter.accept(declaration)) add(declaration.with(compute()))
        }

        class ListFiller(private val filter: FeatureFilter, private val list: MutableList<Feature>) {
            fun <T> add(featureDeclaration: FeatureDeclaration<T>, computer: () -> T) {
                if (filter.accept(featureDeclaration)) {
                    list.add(featureDeclaration.with(computer()))
                }
            }
        }

        /**
         * Wraps this provider so that every feature name is prefixed with [namespace] and [namespaceSeparator].
         */
        fun <T> FeatureProvider<T>.inNamespace(
          namespace: String,
          namespaceSeparator: Char = '/'
        ): FeatureProvider<T> =
          object : InNamespace<T>(namespace, namespaceSeparator) {
              // The wrapped provider's declarations are fetched once, when the wrapper is created,
              // rather than on every call.
              private val namespaceFeatureDeclarations = this@inNamespace.getFeatureDeclarations()
              override fun getNamespaceFeatureDeclarations(): List<FeatureDeclaration<*>> = namespaceFeatureDeclarations
              // The wrapped provider receives the local filter and returns unprefixed features,
              // which InNamespace renames.
              override fun computeNamespaceFeatures(instance: T, filter: FeatureFilter): List<Feature> =
                this@inNamespace.computeFeatures(instance, filter)
          }
    }

    /**
     * The default separator here is '_', while inNamespace defaults to '/'.
     */
    abstract class InNamespace<T>(private val namespace: String, private val namespaceSeparator: Char = '_') :
      FeatureProvider<T>() {
        protected abstract fun getNamespaceFeatureDeclarations(): List<FeatureDeclaration<*>>

        protected abstract fun computeNamespaceFeatures(instance: T, filter: FeatureFilter): List<Feature>

        final override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean {
            val localFilter = toLocal(filter)
            // True when at least one declaration, once prefixed, is accepted by the caller's
            // filter.
            return getNamespaceFeatureDeclarations().any { localFilter.accept(it) }
        }

        final override fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature> {
            // With namespace "a" and separator '/', a computed feature "x" comes back as "a/x".
            return computeNamespaceFeatures(instance, toLocal(filter)).map { toGlobal(it) }
        }

        /**
         * Lazy, so the abstract method is not called from this constructor before subclass fields
         * such as namespaceFeatureDeclarations are set; it is computed once.
         */
        private val globalFeatureDeclarations by lazy {
            getNamespaceFeatureDeclarations().map { toGlobal(it) }
        }

        final override fun getFeatureDeclarations(): List<FeatureDeclaration<*>> {
            return globalFeatureDeclarations
        }

        private fun toLocal(filter: FeatureFilter): FeatureFilter {
            return object : FeatureFilter {
                override fun <T> accept(localDeclaration: FeatureDeclaration<T>): Boolean {
                    // The outer filter knows only global names, so each local declaration is
                    // prefixed before being checked.
                    return filter.accept(toGlobal(localDeclaration))
                }
            }
        }

        private fun <T> toGlobal(declaration: FeatureDeclaration<T>): FeatureDeclaration<T> {
            // Only the name changes; the description and type are kept.
            return FeatureDeclaration(toGlobalName(declaration.name), declaration.lazyDescription, declaration.type)
        }

        private fun toGlobal(feature: Feature): Feature {
            return instantiateGlobal(feature, feature.declaration.type)
        }

        /**
         * Binding T to the declared type lets the value be passed to instantiate with a matching
         * type.
         */
        private fun <T> instantiateGlobal(feature: Feature, type: FeatureValueType<T>): Feature {
            return type.instantiate(
              toGlobalName(feature.declaration.name),
              feature.declaration.lazyDescription,
              feature.value as T // the value matches `type` because both are taken from the same feature
            )
        }

        private fun toGlobalName(name: String): String {
            return "$namespace$namespaceSeparator$name"
        }
    }
}
