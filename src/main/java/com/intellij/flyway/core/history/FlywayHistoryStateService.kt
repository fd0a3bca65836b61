/*
 * Caches, per data source, which Flyway migration scripts have run and whether each succeeded, and
 * answers per-script state lookups from that cache. refresh launches a coroutine that resolves the
 * data source, builds a quoted SELECT with getScript, runs it, parses the rows with
 * toScriptAndState and stores the result. When the stored map differs from the previous one, the
 * project view is refreshed. getScriptState reads only the cache, so it reports UNKNOWN until a
 * refresh has stored something. A per-data-source inProcess flag makes refresh return early while
 * a query for that data source is running.
 */
package com.intellij.flyway.core.history

import com.intellij.database.Dbms
import com.intellij.database.console.JdbcDriverManager
import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.connection.statements.SmartStatements
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors
import com.intellij.database.psi.DbPsiFacade
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.ProjectViewUpdateCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class FlywayHistoryStateService(
    val project: Project,
    val coroutineScope: CoroutineScope
) {

    /**
     * Maps dataSourceId to (script name → success flag); written from launched coroutines.
     */
    private val history: MutableMap<String, Map<String, Boolean>> = ConcurrentHashMap()
    private val inProcess: MutableMap<String, Boolean> = ConcurrentHashMap()

    /**
     * Missing data source entry gives UNKNOWN, a known data source without the script gives
     * NOT_RUN, and the flag maps true to SUCCESS and false to ERROR.
     */
    fun getScriptState(scriptFileName: String, dataSourceId: String): FlywayScriptState {
        val dataSourceHistory = history[dataSourceId] ?: return FlywayScriptState.UNKNOWN
        return dataSourceHistory[scriptFileName]
            ?.let { if (it) FlywayScriptState.SUCCESS else FlywayScriptState.ERROR }
            ?: FlywayScriptState.NOT_RUN
    }

    fun refresh(dataSourceId: String, flywayConfigs: FlywayProjectConfigs) {
        // The flag is set only inside the coroutine, so calls made before it starts are not
        // blocked by this check.
        if (inProcess.getOrDefault(dataSourceId, false)) return
        log.debug("Refreshing Flyway history for $dataSourceId")
        coroutineScope.launch {
            DbPsiFacade.getInstance(project).findDataSource(dataSourceId)
                ?.let { DataSourceFun.getLocalDataSource(it) }
                ?.let { dataSource ->
                    if (dataSource.isAutoSynchronize &&
                        JdbcDriverManager.getDriverManager(project)
                            .getActiveConfigurations(dataSource).isNotEmpty()
                    ) {
                        // Reached only for auto-synchronized data sources with an active
                        // connection configuration; otherwise the cache stays as it was.
                        inProcess[dataSourceId] = true
                        val script = getScript(flywayConfigs, dataSource.dbms)
                        try {
                            DatabaseSessionManager.getFacade(
                                project,
                                dataSource,
                                null,
                                null,
                                true,
                                null,
                                FlywayDatabaseDepartment
                            ).run { connection ->
                                try {
                                    // listOfStrings(1) keeps the first column. Any query failure
                                    // yields an empty list, which is then stored, so every script
                                    // reads NOT_RUN for that data source.
                                    SmartStatements.poweredBy(connection).simple().noisy()
                                        .execute(
                                            script,
                                            StandardExecutionMode.QUERY,
                                            StandardResultsProcessors.listOfStrings(1)
                                        ) as List<String>
                                } catch (ex: Throwable) {
                                    log.debug("Failed to initialize Flyway history for ${dataSource.name}", ex)
                                    listOf()
                                }
                            }.let { scriptHistory ->
                                scriptHistory.toScriptAndState()
                                    .also { newHistory ->
                                        if (history.put(dataSourceId, newHistory) != newHistory) {
                                            // put returns the previous map, so the view refreshes
                                            // on the first load (previous null) and whenever the
                                            // content changes, but not for an identical result.
                                            log.debug("New Flyway history for  ${dataSource.name}:", newHistory.toString())
                                            ProjectView.getInstance(project)
                                                .refresh(ProjectViewUpdateCause.PLUGIN_SPRING)
                                        }
                                    }
                            }
                        } catch (ex: Throwable) {
                            // Covers failures to get a session or connection; the cached history
                            // is left unchanged.
                            log.debug("Failed to get connection to flyway history for ${dataSource.name}", ex)
                        } finally {
                            // Cleared in finally so a failed run does not block later refreshes.
                            inProcess[dataSourceId] = false
                        }
                    }
                }
        }
    }

    // Each row has the form "<script>_<success>"
    private fun List<String>.toScriptAndState(): Map<String, Boolean> = map {
        // Splitting at the last underscore keeps underscores inside script names:
        // "V1__init.sql_true" gives stateValue "true" and scriptName "V1__init.sql". Any value
        // other than the four listed counts as failed, and a duplicate script name keeps its last
        // row.
        val stateValue = it.substringAfterLast("_")
        val state = stateValue == "true" || stateValue == "TRUE" || stateValue == "t" || stateValue == "1"
        val scriptName = it.substring(0, it.length - (1 + stateValue.length))
        scriptName to state
    }.toMap()

    private fun getScript(flywayConfigs: FlywayProjectConfigs, dbms: Dbms): String {
        // MySQL and MariaDB use backticks, others double quotes; the schema prefix is not quoted.
        // For schema app and table flyway_schema_history on PostgreSQL: SELECT concat("script",
        // '_', "success") FROM app."flyway_schema_history";
        val identifierQuote = if (dbms.isMysql || dbms == Dbms.MARIA) "`" else "\""
        val schemaDotIfFound = flywayConfigs.schema?.let { "$it." } ?: ""
        val table = "$schemaDotIfFound$identifierQuote${flywayConfigs.table}$identifierQuote"
        val fieldNames =
            "${identifierQuote}script$identifierQuote, '_', ${identifierQuote}success$identifierQuote"

        return "SELECT concat($fieldNames) FROM $table;"
    }

    companion object {
        private val log = Logger.getInstance(FlywayHistoryStateService::class.java)
        fun getInstance(project: Project): FlywayHistoryStateService {
            return project.getService(FlywayHistoryStateService::class.java)
        }
    }
}
