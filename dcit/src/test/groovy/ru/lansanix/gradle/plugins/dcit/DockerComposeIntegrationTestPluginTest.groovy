/*
 * Tests the root-only plugin 'ru.lansanix.gradle.plugins.dcit' on ProjectBuilder projects whose
 * compose settings point at executables in the directory given by the 'stubs' system property.
 * Each test writes a compose file, runs task actions directly and checks the results: the before
 * task waits for subproject image builds and restarts the stack, the after task stops it,
 * integration tests get per-service address properties, and build depends on dockerfile tasks.
 */
package ru.lansanix.gradle.plugins.dcit

import com.bmuschko.gradle.docker.tasks.image.Dockerfile
import org.gradle.api.Project
import org.gradle.api.internal.plugins.PluginApplicationException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class DockerComposeIntegrationTestPluginTest {
  private final Project root = ProjectBuilder.builder().build()

  /**
   * Each call adds a new child of this test's root.
   */
  private Project subproject(String name) {
    ProjectBuilder.builder().withParent(root).withName(name).build()
  }

  // Applies the plugin to the root, on a compose file of the given services run by the stand-ins.
  private void applyWithServices(String... services) {
    root.apply plugin: 'ru.lansanix.gradle.plugins.dcit'
    final file = new File(root.projectDir, 'docker-compose.yml')
    // For ('db', 'cache') this writes "services:\n  db:\n    image: db\n  cache:\n    image:
    // cache\n".
    file.text = 'services:\n' + services.collect { "  $it:\n    image: $it\n" }.join()
    root.dockerCompose {
      useComposeFiles = [file.path]
      executable = System.getProperty('stubs') + '/docker-compose'
      dockerExecutable = System.getProperty('stubs') + '/docker'
    }
  }

  /**
   * Skips the action whose display name contains 'executeTests', so a Test task's other actions
   * still run but no tests are launched.
   */
  private static void run(task) {
    task.actions.findAll { !it.displayName.contains('executeTests') }*.execute(task)
  }

  @Test
  void rejectsSubproject() {
    // Gradle wraps the plugin's own error, so the message is checked on the cause.
    final error = shouldFail(PluginApplicationException) { subproject('app').apply plugin: 'ru.lansanix.gradle.plugins.dcit' }
    assert error.cause.message == 'apply only root project'
  }

  @Test
  void appliesDockerCompose() {
    applyWithServices('db')
    assert root.plugins.hasPlugin('docker-compose')
  }

  @Test
  void beforeIntegrationTestRestartsStackAfterImageBuilds() {
    final projects = [root, subproject('app'), subproject('lib')]
    applyWithServices('db')
    // Only 'app' gets the image task, so 'lib' adds no dependency below.
    projects[1].tasks.create(DockerTaskInjectorPlugin.TASK_BUILD_DOCKER_IMAGE)
    projects*.evaluate()
    final before = root.tasks.beforeIntegrationTest
    assert before.taskDependencies.getDependencies(null)*.path == [':app:buildDockerImage']
    run(before)
    // The first run's container id is kept to compare with the second run's.
    final container = root.dockerCompose.servicesInfos.db.firstContainer.containerId
    run(before)
    // the stand-in keeps a running container on up, so a new one means down ran first
    assert root.dockerCompose.servicesInfos.db.firstContainer.containerId != container
  }

  @Test
  void afterIntegrationTestStopsStack() {
    applyWithServices('db')
    root.evaluate()
    run(root.tasks.beforeIntegrationTest)
    // While the stack is up, 'ps -q' prints container ids, a non-empty and so true string.
    assert root.dockerCompose.composeExecutor.execute('ps', '-q')
    run(root.tasks.afterIntegrationTest)
    assert !root.dockerCompose.composeExecutor.execute('ps', '-q')
  }

  @Test
  void integrationTestGetsServiceAddresses() {
    final app = subproject('app')
    applyWithServices('db', 'cache')
    app.apply plugin: 'java'
    [root, app]*.evaluate()
    run(root.tasks.beforeIntegrationTest)
    run(app.tasks.integrationTest)
    // Keys are DOCKER_ plus the upper-cased service name plus _IP; addresses follow compose file
    // order from 127.0.0.2.
    assert app.tasks.integrationTest.systemProperties == [DOCKER_DB_IP: '127.0.0.2', DOCKER_CACHE_IP: '127.0.0.3']
  }

  @Test
  void buildDependsOnDockerfileTasksWhereTheyExist() {
    final projects = [root, subproject('app'), subproject('lib')]
    applyWithServices('db')
    projects[1].tasks.create('dockerfile', Dockerfile)
    projects*.evaluate()
    assert projects[1].tasks.build.taskDependencies.getDependencies(null)*.path.contains(':app:dockerfile')
    // 'lib' has no plugin that adds build, so the dockerfile wiring must not create one.
    assert !projects[2].tasks.findByName('build')
  }
}
