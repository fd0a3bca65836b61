// Stand-in for the IDE host's database support: a facade runs work on an open connection of a data source.
package com.intellij.database.console.session

import com.intellij.database.console.JdbcDriverManager
import com.intellij.database.dataSource.DatabaseConnection
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DatabaseDepartment
import com.intellij.openapi.project.Project

object DatabaseSessionManager {
    class Facade(private val connection: DatabaseConnection) {
        fun <R> run(block: (DatabaseConnection) -> R): R = block(connection)
    }

    fun getFacade(project: Project, dataSource: LocalDataSource, user: Any?, schema: Any?, shared: Boolean, session: Any?, department: DatabaseDepartment) =
        Facade(JdbcDriverManager.getDriverManager(project).getActiveConfigurations(dataSource).first())
}
