/*
 * Tests IntegrationTestPlugin on Java subprojects: the integrationTest source set and task, the
 * split of test classes between test and integrationTest by name pattern, ordering after check
 * with before and after hook tasks, and how root hook tasks made by the plugin's static methods
 * wrap every subproject's hooks.
 */
package ru.lansanix.gradle.plugins.dcit

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class IntegrationTestPluginTest {
	private final Project root = ProjectBuilder.builder().build()

	/**
	 * Applies the plugin before 'java' and evaluates, so the wiring checked is the result after
	 * configuration.
	 */
	private Project javaSubproject(String name){
		final project = ProjectBuilder.builder().withParent(root).withName(name).build()
		project.apply plugin: IntegrationTestPlugin
		project.apply plugin: 'java'
		project.evaluate()
		return project
	}

	/**
	 * Works for both taskDependencies and finalizedBy; the null task is passed as getDependencies'
	 * task argument.
	 */
	private static List<String> paths(dependencies){
		dependencies.getDependencies(null)*.path
	}

	@Test
	void integrationTestRunsOnlyIntegrationTestsAfterCheck(){
		final app = javaSubproject('app')
		final test = app.tasks.integrationTest
		// With this pattern a class such as FooIntegrationTest runs only in integrationTest.
		assert app.sourceSets.integrationTest && test.includes == ['**/*IntegrationTest*'] as Set
		assert app.tasks.test.excludes == ['**/*IntegrationTest*'] as Set
		assert paths(test.taskDependencies).containsAll([':app:check', ':app:beforeIntegrationTest'])
		// check does not pull in integrationTest, so a check run skips the slower tests.
		assert !paths(app.tasks.check.taskDependencies).contains(':app:integrationTest')
		assert paths(test.finalizedBy) == [':app:afterIntegrationTest']
	}

	@Test
	void rootHooksWrapProjectHooksAfterEveryBuild(){
		// The root hooks exist before any subproject is created, so the links below come from
		// wiring that picks up projects added later.
		IntegrationTestPlugin.createTaskBeforeIntegrationTest(root)
		IntegrationTestPlugin.createTaskAfterIntegrationTest(root)
		final projects = [javaSubproject('app'), javaSubproject('lib')]
		// Sorted, since dependency order is not fixed.
		assert paths(root.tasks.beforeIntegrationTest.taskDependencies).sort() == [':app:build', ':lib:build']
		projects.each{ project ->
			assert paths(project.tasks.beforeIntegrationTest.taskDependencies).contains(':beforeIntegrationTest')
			assert paths(project.tasks.integrationTest.taskDependencies).contains(':beforeIntegrationTest')
			assert paths(project.tasks.afterIntegrationTest.finalizedBy) == [':afterIntegrationTest']
			assert paths(project.tasks.integrationTest.finalizedBy).contains(':afterIntegrationTest')
		}
	}
}
