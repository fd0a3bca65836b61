// Stand-in for the IDE host's database support: what is told about statements that a console ran.
package com.intellij.database.datagrid

interface DataAuditor {
    fun afterStatement(context: DataRequest.Context)
}

abstract class DataRequest {
    class StatementContext(val sql: String)

    class Context(val producer: Any, val statementContext: List<StatementContext>)
}
