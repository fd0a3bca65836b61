/*
 * Supplies the platform with Flyway console filters: FlywayConsoleFilter and FlywayStatusFilter
 * when FlywayHelper reports support for the project, otherwise an empty array.
 */
package com.intellij.flyway.core.filter

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.openapi.project.Project

class FlywayConsoleFilterProvider : ConsoleFilterProvider {

    override fun getDefaultFilters(project: Project): Array<Filter> {
        if (isFlywaySupported(project)) {
            return arrayOf(FlywayConsoleFilter(project), FlywayStatusFilter())
        }
        return arrayOf()
    }

    private fun isFlywaySupported(project: Project): Boolean {
        return FlywayHelper.isFlywaySupported(project)
    }
}
