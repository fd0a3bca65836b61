/*
 * Console filter that finds an info table row ending in a Success, Pending or Failed cell. It
 * returns a result that colours only that word and attaches no link.
 */
package com.intellij.flyway.core.filter

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.util.regex.Pattern

/**
 * Colours the State cell of a row in Flyway info output.
 */
class FlywayStatusFilter : Filter {

    /**
     * An info table row; group 1 is the last cell that holds one of the coloured states.
     */
    private val flywayStatusPattern = Pattern.compile("\\|\\s+?[VUR]\\w*?\\s+?\\|.*\\|\\s+?(Success|Pending|Failed)\\s+?\\|")
    /**
     * Needs a key for every state the pattern captures, or the result carries a null colour.
     */
    private val stateColors = mapOf(
            "Success" to Color(0x59A869),
            "Pending" to Color(0xD9A343),
            "Failed" to Color(0xE05555))

    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        val matcher = flywayStatusPattern.matcher(line)
        if (!matcher.find()) {
            return null
        }
        // Offsets are absolute in the whole console text, as in FlywayConsoleFilter.
        val startLineIdx = entireLength - line.length
        val attributes = TextAttributes().apply { foregroundColor = stateColors[matcher.group(1)] }
        return Filter.Result(startLineIdx + matcher.start(1), startLineIdx + matcher.end(1), null, attributes)
    }
}
