package ru.lansanix.gradle.plugins.dcit

/*
 * Holds the name of a subproject's docker image build task, which the root before-test task
 * depends on where it exists.
 */
class DockerTaskInjectorPlugin {
  public static final String TASK_BUILD_DOCKER_IMAGE = 'buildDockerImage'
}
