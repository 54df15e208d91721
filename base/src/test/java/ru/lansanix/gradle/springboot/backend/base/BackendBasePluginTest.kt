/*
 * Tests a plugin applied by id to an in-memory project from ProjectBuilder, checking that it
 * brings in the tests and versions plugins, Spring Boot, Kotlin Spring and kapt, and sets the
 * jars, Java levels and Kotlin compile options. The init block applies the Kotlin JVM plugin,
 * seeds a compiler argument, applies the plugin under test, adds Maven Central and evaluates the
 * project, all before any test runs.
 */
package ru.lansanix.gradle.springboot.backend.base

import org.gradle.api.JavaVersion
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.testing.junitplatform.JUnitPlatformTestFramework
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.testing.Test
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.springframework.boot.gradle.plugin.SpringBootPlugin
import org.springframework.boot.gradle.tasks.bundling.BootJar
import ru.lansanix.gradle.springboot.backend.tests.BackendTestsPlugin
import ru.lansanix.gradle.springboot.backend.versions.BackendVersionsPlugin
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BackendBasePluginTest {
	private val project = ProjectBuilder.builder().build() as ProjectInternal

	init {
		project.pluginManager.apply("org.jetbrains.kotlin.jvm")
		// Set before the plugin is applied, so the test at the end expects it to stay first,
		// followed by the plugin's own arguments.
		compileKotlin().kotlinOptions.freeCompilerArgs = listOf("-Xown")
		project.pluginManager.apply("ru.lansanix.gradle.springboot.backend.base")
		project.repositories.mavenCentral()
		// Evaluates the project so that anything the plugins defer until evaluation is applied
		// before tests read tasks or resolve configurations.
		project.evaluate()
	}

	private fun compileKotlin() = project.tasks.getByName("compileKotlin") as KotlinCompile

	/**
	 * Resolves against Maven Central and returns only direct modules as group:name:version,
	 * leaving transitive ones out.
	 */
	private fun resolved(configuration: String) =
		project.configurations.getByName(configuration).resolvedConfiguration.firstLevelModuleDependencies.map { it.name }

	@kotlin.test.Test
	fun appliesBackendPluginsAndBuildInfo() {
		assertTrue(project.plugins.hasPlugin(BackendTestsPlugin::class.java) && project.plugins.hasPlugin(BackendVersionsPlugin::class.java))
		listOf("org.springframework.boot", "org.jetbrains.kotlin.plugin.spring", "org.jetbrains.kotlin.kapt")
			.forEach { assertTrue(project.plugins.hasPlugin(it), it) }
		assertTrue("bootBuildInfo" in project.tasks.names)
	}

	@kotlin.test.Test
	fun baseDependenciesResolveWithVersionsOnRunningJdk() {
		val java = project.convention.getPlugin(JavaPluginConvention::class.java)
		assertEquals(listOf(JavaVersion.current(), JavaVersion.current()), listOf(java.sourceCompatibility, java.targetCompatibility))
		// Read from the Spring Boot plugin jar's manifest, so the expected versions follow
		// whichever plugin is on the test classpath.
		val boot = SpringBootPlugin::class.java.`package`.implementationVersion
		assertEquals(setOf("org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.6.21", "org.springframework.boot:spring-boot-starter:$boot"),
			resolved("compileClasspath").toSet())
		assertEquals(listOf("org.springframework.boot:spring-boot-configuration-processor:$boot"), resolved("kapt"))
	}

	@kotlin.test.Test
	fun configuresJarsAndKotlinCompile() {
		val bootJar = project.tasks.getByName("bootJar") as BootJar
		assertEquals(listOf(true, false, "boot"), listOf(project.tasks.getByName("jar").enabled, bootJar.enabled, bootJar.archiveClassifier.get()))
		// JDK 12 or newer expects "12" (JDK 17 gives "12"), older expects "1.8".
		assertEquals(if (JavaVersion.current().isJava12Compatible) "12" else "1.8", compileKotlin().kotlinOptions.jvmTarget)
		assertEquals(listOf("-Xown", "-Xjsr305=strict", "-Xuse-experimental=kotlin.Experimental"), compileKotlin().kotlinOptions.freeCompilerArgs)
	}

	@kotlin.test.Test
	fun testsRunOnJUnitPlatformWithSpringBootTestStarter() {
		project.tasks.withType(Test::class.java).forEach { assertTrue(it.testFramework is JUnitPlatformTestFramework, it.path) }
		// Only the prefix is checked, since the version comes from the BOM.
		assertTrue(resolved("testCompileClasspath").any { it.startsWith("org.springframework.boot:spring-boot-starter-test:") })
	}
}
