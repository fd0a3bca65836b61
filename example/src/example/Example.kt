// The start: one short example that does the IDE's part for the plug-in, with the stand-in host of stubs/.
// Arguments: <project folder> <JDBC URL> <command line of a run...>
package example

import com.intellij.database.dataSource.DatabaseConnectionManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.execution.ExecutionManager
import com.intellij.execution.filters.FileHyperlinkInfo
import com.intellij.execution.filters.Filter
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.run.FlywayRunConfigurationInfoProvider
import com.intellij.flyway.core.run.FlywayRunConfigurationInfoProvider.FlywayRunConfigurationInfo
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.AppExecutorUtil
import java.nio.file.Path

/** The Flyway config that a framework plug-in would give for the project's module: one config, for one data source. */
class ExampleInfoProvider(private val project: Project, private val config: FlywayProjectConfigs, private val dataSourceId: String) : FlywayInfoProviderEP {
    /**
     * Answers true only for the project given to the constructor.
     */
    override fun isFlywaySupported(project: Project) = project == this.project

    /**
     * Yields the single config when the directory belongs to this project and lies inside one of
     * the config's locations, else an empty list; FlywayHelper.isDirectoryInLocations does the
     * location test.
     */
    override fun getFlywayConfigsForDirectory(directory: PsiDirectory) =
        listOf(config).filter { directory.project == project && FlywayHelper.isDirectoryInLocations(directory, it.locations) }

    override fun getAssociatedDataSourceId(psiFile: PsiFileSystemItem): Pair<String, FlywayProjectConfigs?>? {
        // A file is judged by the directory that contains it.
        val directory = psiFile as? PsiDirectory ?: (psiFile as PsiFile).containingDirectory
        // Reuses the directory check, so an item outside the config's locations gets null rather
        // than a pair.
        return if (getFlywayConfigsForDirectory(directory).isEmpty()) null else dataSourceId to config
    }

    /**
     * Every module of the project maps to the same data source id and config; modules of other
     * projects get none.
     */
    override fun getFlywayConfigsForModule(module: Module) = if (module.project == project) listOf(dataSourceId to config) else emptyList()

    /**
     * The config comes back only when both the project and the data source id match, otherwise
     * null.
     */
    override fun getFlywayConfigsForDataSource(project: Project, dataSourceId: String) = config.takeIf { project == this.project && dataSourceId == this.dataSourceId }
}

/** A run of the project has all its modules and no profiles. */
class ExampleRunInfoProvider(private val project: Project) : FlywayRunConfigurationInfoProvider {
    /**
     * Environments from any other project get null.
     */
    override fun getInfo(env: ExecutionEnvironment) =
        if (env.project == project) FlywayRunConfigurationInfo(project, ProjectUtil.getModules(project), emptyList()) else null
}

/**
 * Called by main and by the test fixtures; each call adds two more providers, so registering twice
 * for one project leaves two of each answering. The strings must match the extension point names
 * the plug-in reads.
 */
fun register(project: Project, config: FlywayProjectConfigs, dataSourceId: String) {
    ExtensionPointName.create<FlywayInfoProviderEP>("com.intellij.flyway.flywayInfoProvider").registerExtension(ExampleInfoProvider(project, config, dataSourceId))
    ExtensionPointName.create<FlywayRunConfigurationInfoProvider>("com.intellij.flyway.flywayRunConfigurationInfoProvider").registerExtension(ExampleRunInfoProvider(project))
}

/**
 * Ties a project, a data source and a config together, runs the given command line, then prints
 * the console with its filter results, the project view nodes tied to a data source, and the
 * gutter markers of those files.
 */
fun main(args: Array<String>) {
    val project = Project(Path.of(args[0]))
    // The second argument becomes the uniqueId that register ties to the config.
    val dataSource = LocalDataSource("my db", "my-db", args[1])
    // The module's default config, with its URL replaced by the one the run migrates.
    val config = FlywayProjectConfigs.getDefaultConfig(project.module.name).copy(url = args[1])
    register(project, config, dataSource.uniqueId)
    DbPsiFacade.getInstance(project).dataSources += dataSource

    // Runs the remaining arguments as one process and returns its console, whose lines come paired
    // with the results the filters gave them.
    val console = ExecutionManager.getInstance(project).execute("run", args.drop(2))
    println("== Console, with what the filters gave each line")
    for ((line, results) in console.lines) {
        print(line)
        // print adds no newline, so each console line ends with its own newline, and every filter
        // result then goes on a line of its own beneath it.
        results.forEach { println("    ^ " + describe(project, console.text, it)) }
    }

    // Connected once the run is over, since an H2 file database takes one process at a time.
    DatabaseConnectionManager.connect(project, dataSource)
    // The history is read in the background after connecting; waiting here lets the icons and
    // markers below reflect it.
    AppExecutorUtil.waitForBackgroundTasks()
    // Keeps the nodes the providers associate with a data source, that is, the migration folder
    // and its scripts.
    val nodes = ProjectView.getInstance(project).nodes.filter { FlywayHelper.getAssociatedDataSourceId(it.value) != null }
    println("== Project view of the migration folder")
    for (node in nodes) {
        val data = node.presentation
        // Joins the coloured fragments, tagging greyed ones, so "migration" followed by " [my db]"
        // prints as "migration [my db] (grey)".
        val text = data.coloredText.joinToString("") { (text, attributes) -> if (attributes == SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES) "$text (grey)" else text }
        // Nodes without coloured text fall back to their presentable text.
        println("${text.ifEmpty { data.presentableText }}: icon ${data.getIcon()}, attributes ${data.getTextAttributesKey()}, tooltip ${data.getTooltip()}")
    }
    println("== Gutter markers")
    // Only files can carry gutter markers, so directories are skipped.
    for (node in nodes.filter { it.value is PsiFile }) {
        for (marker in FileEditorManager.getInstance(project).openFile(node.value.virtualFile)) {
            val line = (node.value as PsiFile).fileDocument.getLineNumber(marker.range.startOffset) + 1
            // Newlines in the tooltip are flattened so that each marker stays on one output line.
            println("${node.value.name}, line $line: ${marker.icon}, ${marker.lineMarkerTooltip?.replace("\n", " ")}")
        }
    }
}

/**
 * Renders a result as its half-open highlighted range and text, followed by the project-relative
 * file a link opens, or else the foreground colour.
 */
private fun describe(project: Project, text: CharSequence, result: Filter.Result): String {
    val range = "[${result.highlightStartOffset}, ${result.highlightEndOffset}) \"${text.substring(result.highlightStartOffset, result.highlightEndOffset)}\""
    // Results that are not file links are taken to carry a foreground colour, as the status
    // filter's do; masking with 0xFFFFFF drops the alpha byte, so Success prints #59A869.
    val link = result.hyperlinkInfo as? FileHyperlinkInfo ?: return "colour $range #%06X".format(result.highlightAttributes!!.foregroundColor!!.rgb and 0xFFFFFF)
    // A link whose descriptor or file is null prints "opens null".
    return "link $range opens ${link.getDescriptor()?.file?.let { project.baseDir.toNioPath().relativize(it.toNioPath()) }}"
}
