/*
 * Wires a docker-compose stack into integration testing for a multi-project Gradle build, applied
 * from the root project only. It applies the docker-compose plugin, then adds a before-test task
 * that restarts the stack and an after-test task that stops it. It applies IntegrationTestPlugin
 * to every subproject and passes each compose service's IP address to that subproject's
 * integration test as a system property. Most wiring runs in afterEvaluate, because the tasks it
 * links exist only once each subproject is evaluated.
 */
package ru.lansanix.gradle.plugins.dcit

import com.avast.gradle.dockercompose.ComposeExtension
import com.bmuschko.gradle.docker.tasks.image.Dockerfile
import org.gradle.api.Plugin
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.InvalidPluginException
import org.gradle.api.tasks.testing.Test
import org.gradle.language.base.plugins.LifecycleBasePlugin
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DockerComposeIntegrationTestPlugin implements Plugin<ProjectInternal> {
  private static final transient Logger log = LoggerFactory.getLogger(DockerComposeIntegrationTestPlugin.name)

  @Override
  void apply(final ProjectInternal project) {
    // Rejecting subprojects matters because every step below configures all subprojects from the
    // root.
    if (project != project.rootProject) {
      throw new InvalidPluginException('apply only root project')
    }

    configureDockerCompose(project)
    configureBeforeIntegrationTest(project)
    configureAfterIntegrationTest(project)
    configureIntegrationTest(project)

    fixLifecycle(project)
  }

  private static void configureDockerCompose(final ProjectInternal project) {
    project.configure(project) {
      project.plugins.apply('docker-compose')
    }
  }

  private static void configureCleanTask(final ProjectInternal project) {
  }

  private void configureBeforeIntegrationTest(final ProjectInternal project) {
    project.configure(project) {
      // Running down before up means each test run starts on a freshly started stack rather than
      // leftover containers.
      final task = IntegrationTestPlugin.createTaskBeforeIntegrationTest(project).doFirst {
        composeDown.down()
        composeUp.up()
      }
      project.subprojects.each { subProject ->
        subProject.afterEvaluate {
          // A subproject with no image build task adds no dependency, because the closure returns
          // null.
          final taskBuildDockerImage = subProject.tasks.findByName(DockerTaskInjectorPlugin.TASK_BUILD_DOCKER_IMAGE)
          return taskBuildDockerImage ? task.dependsOn(taskBuildDockerImage) : null
        }
      }
    }
  }

  private void configureAfterIntegrationTest(final ProjectInternal project) {
    project.configure(project) {
      // The stack is stopped in doLast, so it comes down only after the task's other actions.
      IntegrationTestPlugin.createTaskAfterIntegrationTest(project).doLast {
        composeDown.down()
      }
    }
  }

  private static void configureIntegrationTest(final ProjectInternal project) {
    project.configure(project) {
      IntegrationTestPlugin.createTaskAfterIntegrationTest(project)

      project.subprojects.each { subProject ->
        subProject.plugins.apply(IntegrationTestPlugin)
        subProject.afterEvaluate {
          final Test test = subProject.tasks.findByName(IntegrationTestPlugin.INTEGRATION_TEST_TASK_NAME)
          return test ? test.doFirst {
            final ComposeExtension composeExtension = rootProject.extensions.getByName('dockerCompose')
            return composeExtension.servicesInfos.each { serviceName, serviceInfo ->
              final ipAddress = serviceInfo.firstContainer.inspection['NetworkSettings']['Networks'].values().first()['IPAddress']
              logger.debug(serviceName + ': ' + ipAddress)
              return test.systemProperty('DOCKER_' + serviceName.toUpperCase() + '_IP', ipAddress)
            }
          } : null
        }
      }
    }
  }

  private static void fixLifecycle(final ProjectInternal project) {
    project.allprojects.each { subProject ->
      return subProject.afterEvaluate {
        final tasks = subProject.tasks.withType(Dockerfile)
        // Projects with no Dockerfile tasks are left unchanged.
        if (tasks.empty) {
          return null
        }

        subProject.plugins.apply(LifecycleBasePlugin)
        final taskBuild = subProject.tasks.findByName(LifecycleBasePlugin.BUILD_TASK_NAME)
        // The build task comes from LifecycleBasePlugin, and it is made to depend on every
        // Dockerfile task.
        return tasks.each { task -> taskBuild.dependsOn(task) }
      }
    }
  }
}
