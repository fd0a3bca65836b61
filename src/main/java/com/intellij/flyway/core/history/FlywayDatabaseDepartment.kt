/*
 * A singleton database department that reports "Flyway" as both its department name and its common
 * name, and has no icon.
 */
package com.intellij.flyway.core.history

import com.intellij.database.dataSource.connection.DatabaseDepartment
import javax.swing.Icon

object FlywayDatabaseDepartment : DatabaseDepartment {
    private val departmentName = "Flyway"
    private val commonName = "Flyway"
    private val icon: Icon? = null

    override fun getDepartmentName() = departmentName
    override fun getCommonName() = commonName
    override fun getIcon() = icon
}
