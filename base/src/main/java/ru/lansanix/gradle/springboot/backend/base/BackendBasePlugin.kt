/*
 * Turns a Gradle project into a Spring Boot backend library by applying companion and third-party
 * plugins, then setting Java compatibility, base dependencies and task options. The Java and
 * Kotlin targets both come from the JDK running Gradle.
 */
package ru.lansanix.gradle.springboot.backend.base

import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.*
import org.jetbrains.kotlin.allopen.gradle.SpringGradleSubplugin
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmCompile
import org.jetbrains.kotlin.gradle.internal.Kapt3GradleSubplugin
import org.springframework.boot.gradle.dsl.SpringBootExtension
import org.springframework.boot.gradle.plugin.SpringBootPlugin
import org.springframework.boot.gradle.tasks.bundling.BootJar
import ru.lansanix.gradle.springboot.backend.tests.BackendTestsPlugin
import ru.lansanix.gradle.springboot.backend.versions.BackendVersionsPlugin

/**
 * Plugin sets up the base of a Spring Boot backend: applies the tests, versions, Spring Boot,
 * Kotlin Spring and kapt plugins, adds the base dependencies and configures the jar and Kotlin compile tasks.
 */
class BackendBasePlugin : Plugin<Project> {

	override fun apply(target: Project) {
		target.apply<BackendTestsPlugin>()
		target.apply<BackendVersionsPlugin>()
		target.apply<SpringBootPlugin>()
		target.apply<SpringGradleSubplugin>()
		target.apply<Kapt3GradleSubplugin>()
		target.configure<SpringBootExtension> {
			// Registers Spring Boot's build-info generation task.
			buildInfo()
		}

		// Taken from the JVM running Gradle, so changing the build JDK changes the bytecode level.
		val javaVersion = JavaVersion.current()
		target.configure<JavaPluginConvention> {
			sourceCompatibility = javaVersion
			targetCompatibility = javaVersion
		}

		target.dependencies {
			"api"(kotlin("stdlib-jdk8"))
			"api"("org.springframework.boot:spring-boot-starter")
			"kapt"("org.springframework.boot:spring-boot-configuration-processor")
		}

		target.tasks {
			named<Jar>("jar") {
				enabled = true
			}

			// Only the plain jar is produced; the classifier keeps the boot jar's file name apart
			// from it.
			named<BootJar>("bootJar") {
				enabled = false
				archiveClassifier.set("boot")
			}

			withType<KotlinJvmCompile> {
				kotlinOptions {
					// Example: on JDK 11 this yields "1.8", and on JDK 17 it yields "12".
					jvmTarget = (if (javaVersion.isJava12Compatible) JavaVersion.VERSION_12 else JavaVersion.VERSION_1_8).toString()
					logger.lifecycle("use Kotlin jvmTarget: $jvmTarget")

					// Appends rather than replaces, so arguments set elsewhere are kept; strict
					// JSR-305 turns Spring's nullability annotations into Kotlin nullable or
					// non-null types.
					freeCompilerArgs = freeCompilerArgs + listOf("-Xjsr305=strict", "-Xuse-experimental=kotlin.Experimental")
				}
			}
		}
	}
}
