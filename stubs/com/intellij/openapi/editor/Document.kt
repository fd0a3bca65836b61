// Stand-in for the IDE host: a document over a file's text.
package com.intellij.openapi.editor

class Document(val text: String) {
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    fun getLineStartOffset(line: Int) = lineStarts[line]

    val lineCount: Int get() = lineStarts.size

    fun getLineNumber(offset: Int) = lineStarts.indexOfLast { it <= offset }
}
