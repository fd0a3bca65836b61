package com.intellij.flyway.core.history

/**
 * NOT_RUN and UNKNOWN both get the neutral Flyway icon in the project view.
 */
enum class FlywayScriptState {
    SUCCESS,    // Script executed successfully
    ERROR,      // Script execution failed
    NOT_RUN,    // Script has not been executed
    UNKNOWN     // State cannot be determined
}
