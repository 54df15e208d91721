package ru.lansanix.gradle.springboot.backend.versions

import io.spring.gradle.dependencymanagement.DependencyManagementPlugin
import io.spring.gradle.dependencymanagement.dsl.DependencyManagementExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.kotlin.dsl.*
import org.springframework.boot.gradle.plugin.SpringBootPlugin

/**
 * Plugin supplies the versions of the Spring Boot and Kotlin dependencies from Spring Boot's BOM,
 * so they are declared without versions.
 */
class BackendVersionsPlugin : Plugin<Project> {

	override fun apply(target: Project) {
		target.apply<DependencyManagementPlugin>()
		target.configure<DependencyManagementExtension> {
			imports { it.mavenBom(SpringBootPlugin.BOM_COORDINATES) }
		}
	}
}
