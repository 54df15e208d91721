// Stand-in for Gradle's Kotlin DSL (org.gradle.kotlin.dsl), which the Gradle jar used here does not hold:
// only the members BackendBasePlugin calls, each doing its work on the Gradle API.
package org.gradle.kotlin.dsl

import org.gradle.api.DomainObjectCollection
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.tasks.TaskContainer

inline fun <reified T : Plugin<*>> Project.apply() = pluginManager.apply(T::class.java)

inline fun <reified T : Any> Project.configure(configuration: T.() -> Unit) =
	(convention.findPlugin(T::class.java) ?: extensions.getByType(T::class.java)).configuration()

class DependencyHandlerScope(private val dependencies: DependencyHandler) {
	operator fun String.invoke(dependencyNotation: Any) = dependencies.add(this, dependencyNotation)

	fun kotlin(module: String) = "org.jetbrains.kotlin:kotlin-$module"
}

fun Project.dependencies(configuration: DependencyHandlerScope.() -> Unit) = DependencyHandlerScope(dependencies).configuration()

operator fun TaskContainer.invoke(configuration: TaskContainer.() -> Unit) = configuration()

inline fun <reified T : Task> TaskContainer.named(name: String, noinline configuration: T.() -> Unit) =
	named(name, T::class.java) { it.configuration() }

inline fun <reified S : Any> DomainObjectCollection<in S>.withType(noinline configuration: S.() -> Unit) =
	withType(S::class.java) { it.configuration() }
