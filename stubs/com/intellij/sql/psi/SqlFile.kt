// Stand-in for the IDE host's SQL support: declarations and references come from a file's text.
package com.intellij.sql.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.ResolveState
import com.intellij.sql.psi.impl.SqlResolveExtension

class SqlFile(project: Project, virtualFile: VirtualFile) : PsiFile(project, virtualFile) {
    /** The name of each object that the text creates. */
    val declarations: List<PsiElement> get() = names(DECLARATION)

    /** The names that the text uses after FROM, JOIN, INTO, UPDATE or REFERENCES. */
    val references: List<SqlReference> get() = names(REFERENCE).map(::SqlReference)

    /**
     * The state, lastParent and place arguments are ignored, so every declaration in the file is
     * offered wherever the reference sits, whereas the IDE's processDeclarations narrows what it
     * offers by lastParent and place.
     */
    fun processDeclarations(processor: SqlScopeProcessor, state: ResolveState, lastParent: PsiElement?, place: PsiElement): Boolean =
        declarations.all { processor.execute(it, state) }

    private fun names(pattern: Regex) =
        pattern.findAll(text).map { it.groups[1]!!.range }.map { PsiElement(this, TextRange(it.first, it.last + 1)) }.toList()

    private companion object {
        val DECLARATION = Regex("(?i)\\bcreate\\s+(?:or\\s+replace\\s+)?(?:table|view|sequence|index|function|procedure)\\s+(?:if\\s+not\\s+exists\\s+)?([\\w.]+)")
        val REFERENCE = Regex("(?i)\\b(?:from|join|into|update|references)\\s+([\\w.]+)")
    }
}

fun interface SqlScopeProcessor {
    fun execute(element: PsiElement, state: ResolveState): Boolean
}

class SqlReference(val element: PsiElement) {
    /** The declaration of the name: in its own file, else through the registered SqlResolveExtensions. */
    fun resolve(): PsiElement? {
        val name = element.text.substringAfterLast('.')
        var found: PsiElement? = null
        val processor = SqlScopeProcessor { declaration, _ ->
            if (declaration.text.substringAfterLast('.').equals(name, ignoreCase = true)) found = declaration
            found == null
        }
        (element.containingFile as SqlFile).processDeclarations(processor, ResolveState.initial(), null, element) &&
            SqlResolveExtension.EP_NAME.extensionList.all { it.process(this, processor) }
        return found
    }
}
