// Stand-in for the IDE host: gutter markers.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import javax.swing.Icon

interface LineMarkerProvider {
    fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>?

    fun collectSlowLineMarkers(elements: MutableList<out PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>)

    companion object {
        fun forLanguage(language: String): List<LineMarkerProvider> =
            ApplicationManager.getApplication().extensions("com.intellij.codeInsight.lineMarkerProvider")
                .filter { it.attributes["language"] == language }.map { it.instance as LineMarkerProvider }
    }
}

/**
 * The navigation handler is ignored in this stub; IntelliJ's LineMarkerInfo keeps it and runs it
 * when the gutter icon is clicked.
 */
open class LineMarkerInfo<T : PsiElement>(
    val element: T,
    val range: TextRange,
    val icon: Icon,
    private val tooltipProvider: ((T) -> String)?,
    navigationHandler: Any?,
    val alignment: GutterIconRenderer.Alignment,
) {
    val lineMarkerTooltip: String? get() = tooltipProvider?.invoke(element)
}
