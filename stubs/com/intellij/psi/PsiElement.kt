// Stand-in for the IDE host: PSI over real files; an element is a range of its file's text.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.sql.psi.SqlFile
import java.nio.file.Files

open class PsiElement(private val file: PsiFile?, private val range: TextRange?) {
    open val containingFile: PsiFile? get() = file
    open val project: Project get() = file!!.project
    open val textRange: TextRange get() = range!!
    open val text: String get() = file!!.text.substring(textRange.startOffset, textRange.endOffset)
}

abstract class PsiFileSystemItem(override val project: Project, val virtualFile: VirtualFile) : PsiElement(null, null) {
    val name: String get() = virtualFile.name
}

class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
    val files: Array<PsiFile> get() = virtualFile.children.mapNotNull { PsiManager.getInstance(project).findFile(it) }.toTypedArray()
}

open class PsiFile(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
    override val text: String by lazy { Files.readString(virtualFile.toNioPath()) }
    override val containingFile: PsiFile get() = this
    override val textRange: TextRange get() = TextRange(0, text.length)
    val originalFile: PsiFile get() = this
    val containingDirectory: PsiDirectory get() = PsiDirectory(project, virtualFile.parent!!)
    val fileDocument: Document by lazy { Document(text) }

    /** An element for each word of the text. */
    val elements: List<PsiElement> get() = Regex("\\S+").findAll(text).map { PsiElement(this, TextRange(it.range.first, it.range.last + 1)) }.toList()
}

class PsiManager(private val project: Project) {
    /** A `.sql` file is an SqlFile. */
    fun findFile(file: VirtualFile): PsiFile? = when {
        !Files.isRegularFile(file.toNioPath()) -> null
        // A new PsiFile is made on every call, so its text is read again, whereas the IDE hands
        // back one cached PsiFile per file.
        file.extension == "sql" -> SqlFile(project, file)
        else -> PsiFile(project, file)
    }

    fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(project, file) else null

    companion object {
        fun getInstance(project: Project): PsiManager = project.service()
    }
}

class ResolveState private constructor() {
    companion object {
        fun initial() = ResolveState()
    }
}
