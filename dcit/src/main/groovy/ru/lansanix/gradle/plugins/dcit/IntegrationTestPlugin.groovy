/*
 * Once the Java plugin is present, it adds an integrationTest facet through the Nebula facet
 * plugin and splits tests by the *IntegrationTest* file pattern. It also wraps integration test
 * tasks in beforeIntegrationTest and afterIntegrationTest hook tasks. Hooks defined in the root
 * project are chained around each project's own hooks. The order in apply matters, because the
 * facet and the Test hook create the tasks that the later steps look up by name.
 */
package ru.lansanix.gradle.plugins.dcit

import nebula.plugin.responsible.NebulaFacetPlugin
import org.gradle.api.Plugin
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.testing.Test

class IntegrationTestPlugin implements Plugin<ProjectInternal>{
	public static final String INTEGRATION_TEST_TASK_NAME       = 'integrationTest'
	public static final String BEFORE_INTEGRATION_TEST_TASK_NAME = 'beforeIntegrationTest'
	public static final String AFTER_INTEGRATION_TEST_TASK_NAME  = 'afterIntegrationTest'

	@Override
	void apply(final ProjectInternal project){
		// The callback runs at once if the Java plugin is already applied, or later when it is
		// applied.
		project.plugins.withType(JavaPlugin){
			createExtension(project)

			fixIntegrationTestTask(project)

			fixTaskBeforeIntegrationTest(project)
			fixTaskAfterIntegrationTest(project)
			fixRootBeforeIntegrationTestTask(project)
		}
	}

	private static createExtension(ProjectInternal project){
		final facetPlugin = project.plugins.apply(NebulaFacetPlugin)

		facetPlugin.extension.create(INTEGRATION_TEST_TASK_NAME){
			testTaskName = INTEGRATION_TEST_TASK_NAME
			parentSourceSet = "test"
			// Because the facet stays out of check, check never runs integration tests; the
			// integration tests depend on check instead.
			includeInCheckLifecycle = false
		}
	}

	private static void fixIntegrationTestTask(ProjectInternal project){
		// withType also fires for Test tasks added later, such as the facet's integrationTest
		// task.
		project.tasks.withType(Test){ task ->
			// Integration test tasks run only the integration tests; all other test tasks skip them
			if(task.name.startsWith(INTEGRATION_TEST_TASK_NAME)){
				task.dependsOn.add('check')
				task.include('**/*IntegrationTest*')
				// maybeCreate returns the same task on each call, so every integrationTest* task
				// shares one before hook and one after hook.
				task.dependsOn(createTaskBeforeIntegrationTest(project))
				task.finalizedBy(createTaskAfterIntegrationTest(project))
			} else{
				task.exclude('**/*IntegrationTest*')
			}
		}
	}

	private static void fixTaskBeforeIntegrationTest(ProjectInternal project){
		final task = project.tasks.findByName(INTEGRATION_TEST_TASK_NAME)
		if(!task){
			return
		}

		// This task exists already, because fixIntegrationTestTask created it when the
		// integrationTest task matched.
		def taskBefore = project.tasks.findByName(BEFORE_INTEGRATION_TEST_TASK_NAME)
		final rootTaskBefore = project.rootProject.tasks.findByName(BEFORE_INTEGRATION_TEST_TASK_NAME)
		if(rootTaskBefore){
			taskBefore.dependsOn(rootTaskBefore)
			task.dependsOn(rootTaskBefore)
		}
	}

	private static void fixTaskAfterIntegrationTest(ProjectInternal project){
		final task = project.tasks.findByName(INTEGRATION_TEST_TASK_NAME)
		if(!task){
			return
		}

		def taskAfter = project.tasks.findByName(AFTER_INTEGRATION_TEST_TASK_NAME)
		final rootTaskAfter = project.rootProject.tasks.findByName(AFTER_INTEGRATION_TEST_TASK_NAME)
		if(rootTaskAfter){
			taskAfter.finalizedBy(rootTaskAfter)
			task.finalizedBy(rootTaskAfter)
		}
	}

	private static void fixRootBeforeIntegrationTestTask(ProjectInternal project){
		final rootTaskBefore = project.rootProject.tasks.findByName(BEFORE_INTEGRATION_TEST_TASK_NAME)
		if(!rootTaskBefore){
			return
		}

		// The root task waits for every subproject build
		project.rootProject.subprojects.each{ subproject ->
			final task = subproject.tasks.findByName('build')
			if(task){
				rootTaskBefore.dependsOn(task)
			}
		}
	}

	static Task createTaskBeforeIntegrationTest(ProjectInternal project){
		final task = project.tasks.maybeCreate(BEFORE_INTEGRATION_TEST_TASK_NAME)
		task.group = JavaBasePlugin.VERIFICATION_GROUP
		// An empty plugin collection is false in Groovy, so this holds only when the Java plugin
		// is applied.
		if(project.plugins.withType(JavaPlugin)){
			task.dependsOn('build')
		}
		return task
	}

	static Task createTaskAfterIntegrationTest(ProjectInternal project){
		final task = project.tasks.maybeCreate(AFTER_INTEGRATION_TEST_TASK_NAME)
		task.group = JavaBasePlugin.VERIFICATION_GROUP
		return task
	}
}
