/*
 * Keeps the Flyway migration history state up to date for database data sources. A refresh can
 * happen in two ways: when a connection is added and the data source's model has changed since the
 * last check, or after any JDBC statement whose SQL mentions the configured history table. Each
 * data source gets one model listener, which raises a change flag. Before refreshing, the Flyway
 * config is looked up in a non-blocking read action on the application executor, and nothing is
 * refreshed when no config is found.
 */
package com.intellij.flyway.core.history

import com.intellij.database.DataBus
import com.intellij.database.console.JdbcEngine
import com.intellij.database.dataSource.DatabaseConnection
import com.intellij.database.dataSource.DatabaseConnectionManager
import com.intellij.database.datagrid.DataAuditor
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModModel
import com.intellij.database.model.basic.BasicModelListener
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("UnstableApiUsage")
internal class FlywayConnectionListener(val project: Project) : DatabaseConnectionManager.Listener {
    /**
     * Keyed by data source unique id, so each model gets at most one listener; entries are never
     * removed.
     */
    private val modelListeners = ConcurrentHashMap<String, MyListener>()

    init {
        // Registered once at construction, so statements run anywhere in the project reach the
        // auditor.
        DataBus.addRootAuditor(project, MyDataAuditor(), project.messageBus)
    }

    private class MyListener : BasicModelListener {
        /**
         * Starts true so the first connection to a data source always triggers a refresh.
         */
        val changed = AtomicBoolean(true)
        override fun modified(created: MutableSet<out BasicElement>?, modified: MutableSet<out BasicElement>?, removed: MutableSet<out BasicElement>?) {
            changed.set(true)
        }
    }

    override fun connectionChanged(connection: DatabaseConnection, added: Boolean) {
        // Disconnections are ignored; only a newly added connection can refresh.
        if (!added) return
        if (!FlywayHelper.isFlywaySupported(project, false)) return

        val dataSource = connection.connectionPoint.dataSource
        // Only models that accept a BasicModelListener can report changes, so other models are
        // skipped.
        val model = dataSource.model as? BasicModModel ?: return
        val dataSourceId = dataSource.uniqueId

        val listener = modelListeners.getOrPut(dataSourceId) {
            MyListener().also { model.addListener(it) }
        }

        // getAndSet clears the flag as it reads it, so reconnecting without a model change in
        // between does no further refresh.
        if (listener.changed.getAndSet(false)) {
            // The config lookup runs off the calling thread under read access; a null result means
            // the data source has no Flyway setup.
            ReadAction.nonBlocking<FlywayProjectConfigs?> { FlywayHelper.getFlywayConfigsForDataSource(project, dataSourceId) }
                .submit(AppExecutorUtil.getAppExecutorService())
                .onSuccess { config ->
                    if (config != null) {
                        FlywayHistoryStateService.getInstance(project).refresh(dataSourceId, config)
                    }
                }
        }
    }

    private inner class MyDataAuditor : DataAuditor {
        override fun afterStatement(context: DataRequest.Context) {
            // Only statements produced by a JdbcEngine that has a data source are considered.
            val producer = context.producer as? JdbcEngine ?: return
            val dataSourceId = producer.dataSource?.uniqueId ?: return

            ReadAction.nonBlocking<FlywayProjectConfigs?> { FlywayHelper.getFlywayConfigsForDataSource(project, dataSourceId) }
                .submit(AppExecutorUtil.getAppExecutorService())
                .onSuccess { config ->
                    if (config != null) {
                        // Refresh only when an executed statement references the history table
                        if (context.statementContext.none { it.sql.contains(config.table, ignoreCase = true) }) return@onSuccess
                        // The match is a case-insensitive substring test, so with table "history"
                        // a statement "SELECT * FROM HISTORY_LOG" also counts.
                        FlywayHistoryStateService.getInstance(project).refresh(dataSourceId, config)
                    }
                }
        }
    }
}
