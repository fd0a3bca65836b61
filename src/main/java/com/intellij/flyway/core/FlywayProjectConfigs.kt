/*
 * Holds one module's Flyway settings and turns a migration file name into a number that orders it
 * among other migrations. getDefaultConfig gives an enabled, active config with the standard
 * location, history table, "V" prefix and "__" separator, and no baseline-on-migrate.
 * getScriptNumber reads the configured fileSeparator, but the prefixes it tests are always the
 * fixed constants, never filePrefix.
 */
package com.intellij.flyway.core

data class FlywayProjectConfigs(
    val moduleName: String? = null,
    val profile: String?,
    val isEnabled: Boolean,
    val isActive: Boolean,
    val url: String?,
    val locations: String,
    val table: String,
    val schema: String?,
    val schemas: String?,
    val filePrefix: String,
    val fileSeparator: String,
    val baselineOnMigrate: Boolean,
) {
    companion object {
        const val DEFAULT_LOCATION = "classpath:db/migration"
        const val DEFAULT_TABLE = "flyway_schema_history"
        const val DEFAULT_FILE_PREFIX = "V"
        const val DEFAULT_BASELINE_FILE_PREFIX = "B"
        const val DEFAULT_REPEATABLE_FILE_PREFIX = "R"
        const val DEFAULT_FILE_SEPARATOR = "__"
        /**
         * Positional arguments: profile, schema and schemas are null, and url is an empty string.
         */
        fun getDefaultConfig(moduleName: String?): FlywayProjectConfigs {
            return FlywayProjectConfigs(moduleName, null, true, true, "", DEFAULT_LOCATION, DEFAULT_TABLE, null, null, DEFAULT_FILE_PREFIX, DEFAULT_FILE_SEPARATOR, false)
        }
    }

    /**
     * Example with "__": "V1_2__init.sql" gives "V1_2", then "V1.2", then 1.2; "V1_2_3__x" becomes
     * "1.2.3", which does not parse, so the result is null.
     */
    fun getScriptNumber(fileName: String): Double? {
        var numberString = fileName.substringBefore(fileSeparator)
        // substringBefore returns the whole name when the separator is missing, so such names get
        // null.
        if (numberString == fileName) {
            return null
        }
        numberString = numberString.replace("_", ".")
        return if (numberString.startsWith(DEFAULT_BASELINE_FILE_PREFIX)) {
            // A baseline name with no parsable number, such as "B__x", falls back to 1.0.
            numberString.removePrefix(DEFAULT_BASELINE_FILE_PREFIX).toDoubleOrNull() ?: 1.0
        } else if (numberString.startsWith(DEFAULT_FILE_PREFIX)) {
            numberString.removePrefix(DEFAULT_FILE_PREFIX).toDoubleOrNull()
        } else if (numberString.startsWith(DEFAULT_REPEATABLE_FILE_PREFIX)) {
            // Repeatable migrations sort after every versioned one.
            Double.MAX_VALUE
        } else {
            null
        }
    }
}
