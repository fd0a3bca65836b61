// Stand-in for the IDE host's database support: who a connection is for.
package com.intellij.database.dataSource.connection

import javax.swing.Icon

interface DatabaseDepartment {
    fun getDepartmentName(): String
    fun getCommonName(): String
    fun getIcon(): Icon?
}
