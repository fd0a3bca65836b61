// Stand-in for the IDE host's database support: the open connections, and database consoles.
package com.intellij.database.console

import com.intellij.database.DataBus
import com.intellij.database.dataSource.DatabaseConnection
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.datagrid.DataRequest
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class JdbcDriverManager(project: Project) {
    val connections = CopyOnWriteArrayList<DatabaseConnection>()

    fun getActiveConfigurations(dataSource: LocalDataSource) = connections.filter { it.connectionPoint == dataSource }

    companion object {
        fun getDriverManager(project: Project): JdbcDriverManager = project.service()
    }
}

open class JdbcEngine(open val dataSource: LocalDataSource?)

/** A console file tied to a data source: it runs statements there, then tells every root data auditor. */
class JdbcConsole(private val project: Project, val virtualFile: VirtualFile, override val dataSource: LocalDataSource) : JdbcEngine(dataSource) {
    init {
        project.service<JdbcConsoleProvider>().consoles += this
    }

    fun execute(vararg statements: String) {
        val connection = JdbcDriverManager.getDriverManager(project).getActiveConfigurations(dataSource).first().remoteConnection
        statements.forEach { sql -> connection.createStatement().use { it.execute(sql) } }
        val context = DataRequest.Context(this, statements.map(DataRequest::StatementContext))
        project.service<DataBus>().rootAuditors.forEach { it.afterStatement(context) }
    }
}

class JdbcConsoleProvider(project: Project) {
    val consoles = CopyOnWriteArrayList<JdbcConsole>()

    companion object {
        fun getConsole(project: Project, file: VirtualFile): JdbcConsole? = project.service<JdbcConsoleProvider>().consoles.find { it.virtualFile == file }
    }
}
