// Stand-in for the IDE host's database support: the DBMS follows from the JDBC URL; DataBus keeps the root data auditors.
package com.intellij.database

import com.intellij.database.datagrid.DataAuditor
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class Dbms {
    MYSQL, MARIA, POSTGRES, H2, UNKNOWN;

    val isMysql: Boolean get() = this == MYSQL

    companion object {
        fun fromUrl(url: String) = entries.find { url.startsWith("jdbc:${it.name.lowercase()}") } ?: UNKNOWN
    }
}

class DataBus(project: Project) {
    val rootAuditors = CopyOnWriteArrayList<DataAuditor>()

    companion object {
        // parentDisposable is ignored in this stub, so the auditor stays; IntelliJ drops a
        // registration once its parent disposable is disposed.
        fun addRootAuditor(project: Project, auditor: DataAuditor, parentDisposable: Any) {
            project.service<DataBus>().rootAuditors += auditor
        }
    }
}
