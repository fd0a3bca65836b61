// Stand-in for the IDE host: debug messages go to java.util.logging at level FINE.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun debug(message: String, vararg details: Any?) = logger.fine { (listOf(message) + details).joinToString(" ") }

    companion object {
        /**
         * This names the logger by the plain class name, where IntelliJ prefixes it with #.
         */
        fun getInstance(loggerClass: Class<*>) = Logger(java.util.logging.Logger.getLogger(loggerClass.name))
    }
}
