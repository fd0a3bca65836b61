/*
 * Puts an error gutter icon on the line that a recorded Flyway startup exception points to in a
 * file. Only the slow pass does work: it reads the exception info for the file, converts its
 * 1-based line to a document offset, and takes the first element in the batch at or after that
 * offset. It adds a marker only if that element starts on that line, with the exception text as
 * the tooltip.
 */
package com.intellij.flyway.core.history

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.flyway.core.exception.FlywayStartExceptionInfo
import com.intellij.flyway.core.exception.FlywayStartExceptionsHolder
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement

class FlywayLineMarkerProvider : LineMarkerProvider {

    /**
     * Markers are built only in collectSlowLineMarkers.
     */
    override fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>? = null

    override fun collectSlowLineMarkers(
        elements: MutableList<out PsiElement>,
        result: MutableCollection<in LineMarkerInfo<*>>
    ) {
        val file = elements.firstOrNull()?.containingFile ?: return
        val exceptionInfo = FlywayStartExceptionsHolder.getInstance(file.project).getExceptionForFile(file) ?: return
        // A line past the document's end (the script was shortened since the run) gets no marker.
        val line = exceptionInfo.line?.takeIf { it <= file.fileDocument.lineCount } ?: return

        val startLineOffset = file.fileDocument.getLineStartOffset(line - 1)
        val firstElementInLine =
            elements.firstOrNull { it.textRange.startOffset >= startLineOffset } ?: return

        // The element found may start on a later line, for example when the target line is blank
        // or lies outside this batch; no marker then.
        if (file.fileDocument.getLineNumber(firstElementInLine.textRange.startOffset) != line - 1) {
            return
        }

        result.add(FlywayExceptionLineMarkerInfo(firstElementInLine, exceptionInfo))
    }

    /**
     * A right-aligned error icon over the element's range, with a tooltip built from the exception
     * text and no navigation handler.
     */
    private class FlywayExceptionLineMarkerInfo(
        element: PsiElement,
        exceptionInfo: FlywayStartExceptionInfo
    ) :
        LineMarkerInfo<PsiElement>(
            element, element.textRange, AllIcons.General.Error,
            { exceptionInfo.exceptionText },
            null, GutterIconRenderer.Alignment.RIGHT
        )
}
