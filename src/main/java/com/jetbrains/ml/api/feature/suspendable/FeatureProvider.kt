package com.jetbrains.ml.api.feature.suspendable

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarator
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.InNamespaceUtil
import com.jetbrains.ml.api.feature.selectFeatureList

/**
 * A specialization of the [FeatureDeclarator] capable of computing features in a potentially non-blocking manner.
 *
 * It introduces a suspending method [provideFeatures] for obtaining feature values.
 *
 * @param T the type of instances this provider operates on
 * @see FeatureProvider.provideFeatures
 */
abstract class FeatureProvider<T> : FeatureDeclarator {
    abstract override fun getFeatureDeclarations(): List<FeatureDeclaration<*>>

    /** Computes features for [instance] using the specified [filter]. */
    protected abstract suspend fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature>

    /**
     * Provides features for [instance] that satisfy [filter].
     * Use when non-blocking computation is acceptable.
     */
    suspend fun provideFeatures(instance: T, filter: FeatureFilter = FeatureFilter.ACCEPT_ALL): List<Feature> {
        // The computed list is passed through selectFeatureList with the same filter that
        // computeFeatures received.
        return selectFeatureList(computeFeatures(instance, filter), filter)
    }

    /**
     * Computation policy, indicating how features can be computed.
     */
    override fun getFeatureComputationPolicy(): FeatureComputationPolicy =
        FeatureComputationPolicy(false, false)

    companion object {
        /**
         * Qualifies this [FeatureProvider] as operating within a namespace specified by [namespace],
         * using [namespaceSeparator] between the namespace and each declaration name.
         */
        fun <T> FeatureProvider<T>.inNamespace(
            namespace: String, namespaceSeparator: Char = '/',
        ): FeatureProvider<T> =
            object : InNamespace<T>(namespace, namespaceSeparator) {
                // This extension defaults to '/' as the separator, while the InNamespace
                // constructor defaults to '_'.
                override suspend fun computeNamespaceFeatures(instance: T, filter: FeatureFilter): List<Feature> =
                    this@inNamespace.computeFeatures(instance, filter)

                override val namespaceFeatureDeclarations: List<FeatureDeclaration<*>> =
                    this@inNamespace.getFeatureDeclarations()
            }
    }

    /**
     * A [FeatureProvider] that operates within a namespace, prepending the namespace prefix to each declaration
     * when communicating with the outside world.
     *
     * Both features and declarations internal to this provider are expected to reside within the namespace.
     *
     * The namespace prefix and the [namespaceSeparator] are prepended to declaration names.
     *
     * @constructor Creates an [InNamespace] provider serving [namespaceFeatureDeclarations].
     *
     * @param namespace the namespace prefix
     * @param namespaceSeparator placed between the namespace and the local declaration name
     */
    abstract class InNamespace<T>(override val namespace: String, override val namespaceSeparator: Char = '_',) : FeatureProvider<T>(), InNamespaceUtil {
        /**
         * Computes features within this provider's namespace using the specified [filter],
         * which must select features within the namespace.
         */
        protected abstract suspend fun computeNamespaceFeatures(instance: T, filter: FeatureFilter): List<Feature>

        /**
         * Declarations of features within this provider's namespace.
         * The names of these declarations must not contain the namespace prefix.
         */
        protected abstract val namespaceFeatureDeclarations: List<FeatureDeclaration<*>>

        /**
         * Lazy so that namespaceFeatureDeclarations is only read after subclass initialization. An
         * eager read during construction would see the subclass property before it is assigned, as
         * with the anonymous object in inNamespace.
         */
        private val globalFeatureDeclarations: List<FeatureDeclaration<*>> by lazy {
            namespaceFeatureDeclarations.map { declaration ->
                declaration.toGlobal()
            }
        }

        final override fun getFeatureDeclarations(): List<FeatureDeclaration<*>> = globalFeatureDeclarations

        final override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean =
            filter.toLocal().let { localFilter -> namespaceFeatureDeclarations.any { localFilter.accept(it) } }

        /**
         * The namespaced provider only knows local names, so each local declaration is prefixed
         * before the outer filter judges it. With namespace "a" and separator '/', local "x" is
         * checked as "a/x".
         */
        private fun FeatureFilter.toLocal(): FeatureFilter = object : FeatureFilter {
            override fun <T> accept(localDeclaration: FeatureDeclaration<T>): Boolean =
                this@toLocal.accept(localDeclaration.toGlobal())
        }

        /**
         * The inner provider gets a filter over local names, and its local features are renamed to
         * global ones before they are returned.
         */
        protected final override suspend fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature> =
            filter.toLocal().let { localFilter ->
                computeNamespaceFeatures(instance, localFilter).map { feature ->
                    feature.toGlobal()
                }
            }

        /**
         * With namespace "ns" and separator '_', local name "len" becomes "ns_len". The namespace
         * is never added to a name twice here.
         */
        private fun toGlobalName(localName: String) = "$namespace$namespaceSeparator$localName"

        /**
         * Only the name changes here. The lazy description and the value type carry over
         * unchanged.
         */
        private fun <T> FeatureDeclaration<T>.toGlobal(): FeatureDeclaration<T> =
            FeatureDeclaration(toGlobalName(name), lazyDescription, type)
    }
}
