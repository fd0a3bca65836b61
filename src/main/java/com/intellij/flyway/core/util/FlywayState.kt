/*
 * Mutable settings persisted by FlywayConfig; with useFlywayForce set, the console filters work
 * even in a project that no provider supports.
 */
package com.intellij.flyway.core.util

import com.intellij.flyway.core.FlywayProjectConfigs

/**
 * The plug-in's settings. The prefix and separator shape the file names that console links look for.
 */
class FlywayState {
    var useFlywayForce: Boolean = false
    var flywayMigrationPrefix: String? = FlywayProjectConfigs.DEFAULT_FILE_PREFIX
    var flywayMigrationSeparator: String? = FlywayProjectConfigs.DEFAULT_FILE_SEPARATOR
}
