// Stand-in for the IDE host: named text attributes of the editor's colour scheme.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String)

object CodeInsightColors {
    val ERRORS_ATTRIBUTES = TextAttributesKey("ERRORS_ATTRIBUTES")
}
