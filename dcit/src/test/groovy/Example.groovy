/*
 * The start: does Gradle's part of `gradle integrationTest` with ProjectBuilder on the compose file given
 * as the argument, for a root project and a Kotlin JVM subproject, and prints what came of it.
 */
import com.bmuschko.gradle.docker.tasks.image.Dockerfile
import org.gradle.testfixtures.ProjectBuilder

// ProjectBuilder leaves a worker thread running, so the example ends the JVM itself.
Thread.defaultUncaughtExceptionHandler = { thread, error -> error.printStackTrace(); System.exit(1) }
final root = ProjectBuilder.builder().withName('example').build()
final app = ProjectBuilder.builder().withParent(root).withName('app').build()
root.apply plugin: 'ru.lansanix.gradle.plugins.dcit'
root.dockerCompose {
  useComposeFiles = [new File(args[0]).absolutePath]
  executable = new File('stubs/docker-compose').absolutePath
  dockerExecutable = new File('stubs/docker').absolutePath
}
app.apply plugin: 'org.jetbrains.kotlin.jvm'
app.apply plugin: 'ru.lansanix.gradle.springboot.backend.base'
app.repositories.mavenCentral()
app.tasks.create('dockerfile', Dockerfile)
app.tasks.create('buildDockerImage')
[root, app]*.evaluate()

final test = app.tasks.integrationTest
[root.tasks.beforeIntegrationTest, test, root.tasks.afterIntegrationTest].each { task ->
  println "run ${task.path}"
  task.actions.findAll { !it.displayName.contains('executeTests') }*.execute(task)
}
[root.tasks.beforeIntegrationTest, app.tasks.beforeIntegrationTest, test, app.tasks.afterIntegrationTest].each {
  println "${it.path} dependsOn ${it.taskDependencies.getDependencies(it)*.path} finalizedBy ${it.finalizedBy.getDependencies(it)*.path}"
}
println "${test.path} systemProperties ${test.systemProperties}"
println "${app.tasks.build.path} dependsOn ${app.tasks.build.taskDependencies.getDependencies(null)*.path}"
println "jar enabled ${app.tasks.jar.enabled}, bootJar enabled ${app.tasks.bootJar.enabled} classifier ${app.tasks.bootJar.archiveClassifier.get()}"
println "compileKotlin jvmTarget ${app.tasks.compileKotlin.kotlinOptions.jvmTarget} args ${app.tasks.compileKotlin.kotlinOptions.freeCompilerArgs}"
['compileClasspath', 'kapt'].each { println "$it ${app.configurations[it].resolvedConfiguration.firstLevelModuleDependencies*.name}" }
System.exit(0)
