// Stand-in for the IDE host's database support: a data source is a name, an id and a JDBC URL; connecting opens a real JDBC connection.
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.console.JdbcDriverManager
import com.intellij.database.model.basic.BasicModModel
import com.intellij.openapi.project.Project
import java.sql.Connection
import java.sql.DriverManager

/** Also its own connection point, and what DbPsiFacade finds. */
class LocalDataSource(val name: String, val uniqueId: String, val url: String, val user: String? = null, val password: String? = null) {
    var isAutoSynchronize = true
    val dbms: Dbms get() = Dbms.fromUrl(url)
    val model = BasicModModel()
    val dataSource: LocalDataSource get() = this
}

val LocalDataSource.localDataSource: LocalDataSource get() = this

object DataSourceFun {
    fun getLocalDataSource(dataSource: LocalDataSource) = dataSource
}

class DatabaseConnection(val connectionPoint: LocalDataSource, val remoteConnection: Connection)

object DatabaseConnectionManager {
    interface Listener {
        fun connectionChanged(connection: DatabaseConnection, added: Boolean)
    }

    /** Opens a connection, which becomes an active one of the driver manager, and publishes it on the connection topic. */
    fun connect(project: Project, dataSource: LocalDataSource): DatabaseConnection {
        val connection = DatabaseConnection(dataSource, DriverManager.getConnection(dataSource.url, dataSource.user, dataSource.password))
        JdbcDriverManager.getDriverManager(project).connections += connection
        project.messageBus.listeners(Listener::class.java).forEach { it.connectionChanged(connection, true) }
        return connection
    }
}
