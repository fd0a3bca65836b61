/*
 * Shared test helpers: they build a temporary project from path and text pairs, find PSI files in
 * it, register the example's providers and build the java command that runs the sample's Migrate
 * class. Tests create the project first and then call withFlyway, since the providers are tied to
 * one project instance.
 */
package com.intellij.flyway.core

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import example.register
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The resource folder whose classpath location is db/migration.
 */
const val MIGRATIONS = "src/main/resources/db/migration"

/** A project folder with the given files (path to text), opened in the stand-in host. */
fun project(vararg files: Pair<String, String>): Project {
    val dir = Files.createTempDirectory("project")
    for ((path, text) in files) {
        // Parents are created first so that nested paths can be written.
        Files.createDirectories(dir.resolve(path).parent)
        Files.writeString(dir.resolve(path), text)
    }
    return Project(dir)
}

/**
 * Both lookups assert non-null, so a missing path fails at once.
 */
fun Project.psiFile(path: String) = PsiManager.getInstance(this).findFile(baseDir.findFileByRelativePath(path)!!)!!

/** Registers the example's providers: one config of the module, tied to the data source. */
fun Project.withFlyway(url: String, dataSourceId: String = "ds", change: (FlywayProjectConfigs) -> FlywayProjectConfigs = { it }): FlywayProjectConfigs =
    change(FlywayProjectConfigs.getDefaultConfig(module.name).copy(url = url)).also { register(this, it, dataSourceId) }

/** The command line that runs the sample's application (flyway-core) on the project's migrations. */
fun flyway(url: String, vararg commands: String) = listOf(
    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
    "-cp", System.getProperty("java.class.path") + File.pathSeparator + "src/main/resources",
    "Migrate", url, *commands)
