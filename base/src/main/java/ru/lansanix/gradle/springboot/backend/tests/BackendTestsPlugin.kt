package ru.lansanix.gradle.springboot.backend.tests

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.gradle.kotlin.dsl.*

/**
 * Plugin sets up the tests of a Spring Boot backend: Spring Boot's test starter and the JUnit Platform.
 */
class BackendTestsPlugin : Plugin<Project> {

	override fun apply(target: Project) {
		target.dependencies {
			"testImplementation"("org.springframework.boot:spring-boot-starter-test")
		}
		target.tasks {
			withType<Test> {
				useJUnitPlatform()
			}
		}
	}
}
