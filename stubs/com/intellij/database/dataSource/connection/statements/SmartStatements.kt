// Stand-in for the IDE host's database support: statements run with JDBC on a connection.
package com.intellij.database.dataSource.connection.statements

import com.intellij.database.dataSource.DatabaseConnection
import java.sql.ResultSet

enum class StandardExecutionMode { QUERY }

object StandardResultsProcessors {
    /** The given column of each row, as text. */
    fun listOfStrings(column: Int): (ResultSet) -> List<String> = { rows ->
        generateSequence { if (rows.next()) rows.getString(column) else null }.toList()
    }
}

class SmartStatements private constructor(private val connection: DatabaseConnection) {
    fun simple() = this

    fun noisy() = this

    fun <R> execute(sql: String, mode: StandardExecutionMode, processor: (ResultSet) -> R): R =
        connection.remoteConnection.createStatement().use { statement -> statement.executeQuery(sql).use(processor) }

    companion object {
        fun poweredBy(connection: DatabaseConnection) = SmartStatements(connection)
    }
}
