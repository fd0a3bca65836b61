// Stand-in for the IDE host's database support: the project's data sources.
package com.intellij.database.psi

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class DbPsiFacade(project: Project) {
    val dataSources = CopyOnWriteArrayList<LocalDataSource>()

    fun findDataSource(dataSourceId: String) = dataSources.find { it.uniqueId == dataSourceId }

    companion object {
        fun getInstance(project: Project): DbPsiFacade = project.service()
    }
}
