/*
 * Tests how the plug-in watches a run's output for Flyway failures. A failed migrate records the
 * failure under the database URL and marks the script's icon, text, tooltip and gutter until the
 * next run clears it, and a successful run refreshes the history. Other cases cover matching
 * failure messages to files and lines, choosing configs by profile, and matching locations. A
 * shared H2 TCP server lets the run process and the test's own connection reach one in-memory
 * database.
 */
package com.intellij.flyway.core

import com.intellij.database.dataSource.DatabaseConnectionManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.flyway.core.exception.FlywayStartExceptionInfo
import com.intellij.flyway.core.exception.FlywayStartExceptionsHolder
import com.intellij.flyway.core.history.FlywayHistoryStateService
import com.intellij.flyway.core.history.FlywayScriptState
import com.intellij.flyway.core.run.FlywayRunConfigurationInfoProvider
import com.intellij.flyway.core.run.FlywayRunConfigurationInfoProvider.FlywayRunConfigurationInfo
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.ide.FileIconProvider
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDirectory
import com.intellij.util.concurrency.AppExecutorUtil
import org.h2.tools.Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunTest {
    companion object {
        /** Databases on an H2 server on this machine, so that a run and the host can both use them. */
        private val server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start()
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps each named database between the run's connection and the test's.
     */
    private fun url(name: String) = "jdbc:h2:tcp://localhost:${server.port}/mem:$name;DB_CLOSE_DELAY=-1"

    /**
     * Throws unless exactly one node has the name.
     */
    private fun ProjectView.presentation(name: String) = nodes.single { it.value.name == name }.presentation

    @Test
    fun `a failed run marks its migration until the next run`() {
        val project = project(
            "$MIGRATIONS/V1__ok.sql" to "CREATE TABLE ok (id INT);\n",
            "$MIGRATIONS/V2__broken.sql" to "CREATE TABLE t (id INT);\nINSERT INTO nope VALUES (1);\n")
        val url = url("failed")
        project.withFlyway(url)
        val view = ProjectView.getInstance(project)
        // Before any run no script is marked.
        assertNull(view.presentation("V2__broken.sql").getTextAttributesKey())

        ExecutionManager.getInstance(project).execute("migrate", flyway(url, "migrate"))
        // Failures are keyed by the URL without its ';' settings.
        val exception = FlywayStartExceptionsHolder.getInstance(project).exceptions.getValue(url.substringBefore(';'))
        // The failing INSERT is on the script's second line.
        assertEquals(2, exception.line)
        val broken = view.presentation("V2__broken.sql")
        assertEquals(FlywayHelper.errorIcon, broken.getIcon())
        assertEquals(CodeInsightColors.ERRORS_ATTRIBUTES, broken.getTextAttributesKey())
        assertEquals("<html>Table \"NOPE\" not found; SQL<br/>statement:</html>", broken.getTooltip())
        // Only the failed script is marked.
        assertNull(view.presentation("V1__ok.sql").getTextAttributesKey())
        val brokenFile = project.baseDir.findFileByRelativePath("$MIGRATIONS/V2__broken.sql")!!
        assertEquals(FlywayHelper.errorIcon, FileIconProvider.EP_NAME.extensionList.firstNotNullOf { it.getIcon(brokenFile, 0, project) })

        val marker = FileEditorManager.getInstance(project).openFile(brokenFile).single()
        assertEquals(1, project.psiFile("$MIGRATIONS/V2__broken.sql").fileDocument.getLineNumber(marker.range.startOffset))
        assertEquals(exception.exceptionText, marker.lineMarkerTooltip)
        // A script without a failure gets no marker.
        assertEquals(emptyList<Any>(), FileEditorManager.getInstance(project).openFile(project.baseDir.findFileByRelativePath("$MIGRATIONS/V1__ok.sql")!!))
        // Once the script has a single line, no marker is shown for its second line, before any
        // new run.
        brokenFile.toNioPath().toFile().writeText("CREATE TABLE t (id INT);")
        assertEquals(emptyList<Any>(), FileEditorManager.getInstance(project).openFile(brokenFile))

        // Any new run, even one that only runs true, clears the recorded failures and their
        // marking.
        ExecutionManager.getInstance(project).execute("migrate", listOf("true"))
        assertTrue(FlywayStartExceptionsHolder.getInstance(project).exceptions.isEmpty())
        assertNull(view.presentation("V2__broken.sql").getTextAttributesKey())
    }

    @Test
    fun `a successful run refreshes the history of its data source`() {
        val project = project("$MIGRATIONS/V1__a.sql" to "CREATE TABLE a (id INT);\n", "$MIGRATIONS/V2__b.sql" to "CREATE TABLE b (id INT);\n")
        val url = url("success")
        project.withFlyway(url)
        val dataSource = LocalDataSource("db", "ds", url)
        DbPsiFacade.getInstance(project).dataSources += dataSource
        // The first history read comes before any migration, so V2 starts as NOT_RUN.
        DatabaseConnectionManager.connect(project, dataSource)
        AppExecutorUtil.waitForBackgroundTasks()
        val history = FlywayHistoryStateService.getInstance(project)
        assertEquals(FlywayScriptState.NOT_RUN, history.getScriptState("V2__b.sql", "ds"))

        // The state is checked right after execute returns, with no wait for background tasks.
        ExecutionManager.getInstance(project).execute("migrate", flyway(url, "migrate"))
        assertEquals(FlywayScriptState.SUCCESS, history.getScriptState("V2__b.sql", "ds"))
        // The project view reflects the refreshed history as well.
        assertEquals(FlywayHelper.successIcon, ProjectView.getInstance(project).presentation("V1__a.sql").getIcon())
    }

    @Test
    fun `each kind of failure matches its migration files`() {
        // Versions are written with dots, underscores and trailing zero parts; the other folder
        // holds same-named files outside the locations, which must never match.
        val names = listOf("V1_1__a.sql", "V1.2.0__b.sql", "V1_3_0__c.sql", "V1.4__d.sql", "V5x.sql", "R__refresh_views.sql", "V3__p.sql")
        val paths = names.map { "$MIGRATIONS/$it" } + listOf("src/main/resources/other/V5x.sql", "src/main/resources/other/V3__p.sql")
        val project = project(*paths.map { it to "SELECT 1;\n" }.toTypedArray())
        val configs = listOf(FlywayProjectConfigs.getDefaultConfig(project.module.name))
        // The first line must start a failure; the rest are fed to it as later log lines.
        fun failure(vararg lines: String) = FlywayStartExceptionInfo.getExceptionInfo(configs, lines[0])!!.also { info -> lines.drop(1).forEach(info::addLogMessage) }
        // Lists the project files a failure points at, relative to the migration folder.
        fun FlywayStartExceptionInfo.files() = paths.filter { isForFile(project.psiFile(it)) }.map { it.removePrefix("$MIGRATIONS/") }

        // 1.2 matches V1.2.0__b.sql and 1.3 matches V1_3_0__c.sql, so separators and trailing zero
        // parts don't matter.
        for ((version, file) in listOf("1.1" to "V1_1__a.sql", "1.2" to "V1.2.0__b.sql", "1.3" to "V1_3_0__c.sql", "1.4" to "V1.4__d.sql")) {
            assertEquals(listOf(file), failure("Migration checksum mismatch for migration version $version\n").files())
        }
        assertEquals(listOf("V5x.sql"), failure("Invalid versioned migration name format: V5x.sql (could not recognise version number 5x)\n").files())
        assertEquals(listOf("R__refresh_views.sql"), failure("Detected failed repeatable migration: refresh views.\n").files())

        val placeholder = failure("FlywayException: Unable to parse statement in db/migration/V3__p.sql at line 4 col 1. See x for more information. No value provided for placeholder: \${missing}.  Check your configuration!\n")
        assertEquals(listOf("V3__p.sql"), placeholder.files())
        assertEquals(4, placeholder.line)
        assertEquals("No value provided for placeholder: missing", placeholder.exceptionText)

        // A script error spans several log lines: the first starts the failure and the rest fill
        // it in.
        val script = failure("SQL State  : 42S02\n", "Message    : ERROR: boom\n", "Location   : db/migration/V3__p.sql (/x/db/migration/V3__p.sql)\n")
        // Without a Line entry the failure keeps asking for more log lines.
        assertTrue(script.needMoreLogs())
        script.addLogMessage("Line       : 7\n")
        assertFalse(script.needMoreLogs())
        assertEquals(listOf("V3__p.sql"), script.files())
        // The line comes from the Line entry, and the text is the Message entry without its
        // "ERROR: " prefix.
        assertEquals(7 to "boom", script.line to script.exceptionText)
        // An ordinary INFO line starts no failure.
        assertNull(FlywayStartExceptionInfo.getExceptionInfo(configs, "INFO: Successfully validated 5 migrations\n"))
    }

    @Test
    fun `a run watches the enabled configs of its active profiles`() {
        val project = project()
        val module = project.module
        val base = FlywayProjectConfigs.getDefaultConfig(module.name)
        // Four configs: one with no profile, dev, prod, and a disabled dev one.
        val configs = listOf(base.copy(url = "jdbc:h2:mem:none"), base.copy(profile = "dev", url = "jdbc:h2:mem:dev"),
            base.copy(profile = "prod", url = "jdbc:h2:mem:prod"), base.copy(profile = "dev", isEnabled = false, url = "jdbc:h2:mem:off"))
        // A provider that supports the project and offers all four configs for its module, and
        // none for directories.
        ExtensionPointName.create<FlywayInfoProviderEP>("com.intellij.flyway.flywayInfoProvider").registerExtension(object : FlywayInfoProviderEP {
            override fun isFlywaySupported(project: Project) = project == module.project
            override fun getFlywayConfigsForDirectory(directory: PsiDirectory) = emptyList<FlywayProjectConfigs>()
            override fun getFlywayConfigsForModule(module: Module) = if (module.project == project) configs.map { "ds" to it } else emptyList()
        })
        var info: FlywayRunConfigurationInfo? = null
        ExtensionPointName.create<FlywayRunConfigurationInfoProvider>("com.intellij.flyway.flywayRunConfigurationInfoProvider")
            .registerExtension(object : FlywayRunConfigurationInfoProvider {
                // Answers with whatever info the current case set.
                override fun getInfo(env: ExecutionEnvironment) = info.takeIf { env.project == project }
            })
        val holder = FlywayStartExceptionsHolder.getInstance(project)
        fun watched(profiles: List<String>?, force: Boolean): Set<String> {
            // Cleared first so that only this case's failures are counted.
            holder.exceptions.clear()
            info = FlywayRunConfigurationInfo(project, ProjectUtil.getModules(project), profiles, force)
            val handler = object : ProcessHandler() {}
            // Tells every ExecutionListener that a run started with this handler, then waits for
            // the setup they do in the background.
            project.messageBus.listeners(ExecutionListener::class.java).forEach { it.processStarted("Run", ExecutionEnvironment(project, "run"), handler) }
            AppExecutorUtil.waitForBackgroundTasks()
            // One failure line per case, which each watched config records under its own URL.
            handler.notifyTextAvailable("Invalid versioned migration name format: V5x.sql (x)\n", Key<String>("stdout"))
            // The part of each URL key after mem: names the config, e.g. dev.
            return holder.exceptions.keys.map { it.substringAfter("mem:") }.toSet()
        }
        // A named profile watches only that profile's enabled configs.
        assertEquals(setOf("dev"), watched(listOf("dev"), false))
        // An empty list watches only the configs without a profile.
        assertEquals(setOf("none"), watched(emptyList(), false))
        // Null profiles watch every enabled config.
        assertEquals(setOf("none", "dev", "prod"), watched(null, false))
        // Force also takes in the disabled dev config, but still no other profile.
        assertEquals(setOf("dev", "off"), watched(listOf("dev"), true))
    }

    @Test
    fun `filesystem and classpath locations`() {
        // The same script under the resource root, under db/migration at the project root, and
        // under sql/deep.
        val project = project(*listOf(MIGRATIONS, "db/migration", "sql/deep").map { "$it/V1__a.sql" to "" }.toTypedArray())
        fun inLocations(path: String, locations: String) = FlywayHelper.isDirectoryInLocations(project.psiFile("$path/V1__a.sql").containingDirectory, locations)
        assertTrue(inLocations(MIGRATIONS, "classpath:db/migration"))
        // A location without a prefix is treated like classpath.
        assertTrue(inLocations(MIGRATIONS, "db/migration"))
        // A db/migration folder at the project root lies under no source root, so a classpath
        // location can't reach it.
        assertFalse(inLocations("db/migration", "classpath:db/migration"))
        // filesystem:sql also reaches its subfolder sql/deep.
        assertTrue(inLocations("sql/deep", "filesystem:sql"))
        // In a comma-separated list with spaces, one matching location is enough.
        assertTrue(inLocations("sql/deep", "classpath:db/migration, filesystem:${project.baseDir.path}/sql"))
        // filesystem:sql doesn't reach the resource folder.
        assertFalse(inLocations(MIGRATIONS, "filesystem:sql"))
    }
}
