/*
 * Gathers answers from every registered FlywayInfoProviderEP. Support checks and data-source
 * lookups take the first provider answer, while directory and module lookups merge all answers. It
 * also tests a directory against a comma-separated Flyway locations string, wraps message text to
 * a line width and holds two status icons built on the Flyway icon.
 */
package com.intellij.flyway.core.util

import com.intellij.flyway.core.FlywayIcons
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.ui.LayeredIcon
import javax.swing.Icon

object FlywayHelper {

    /**
     * Flyway icon with a done mark layered over it; errorIcon uses the error mark instead.
     */
    val successIcon: Icon = LayeredIcon.layeredIcon(arrayOf(FlywayIcons.Flyway, AllIcons.Nodes.DoneMark))
    val errorIcon: Icon = LayeredIcon.layeredIcon(arrayOf(FlywayIcons.Flyway, AllIcons.Nodes.ErrorMark))

    /**
     * Determines whether Flyway support should be enabled for a project.
     *
     * Returns true when [allowForce] is set and the `useFlywayForce` option is enabled,
     * otherwise when any registered [FlywayInfoProviderEP] supports the project.
     */
    fun isFlywaySupported(project: Project, allowForce: Boolean = true): Boolean {
        // The force option short-circuits, so providers are consulted only when it is off or
        // allowForce is false.
        if (allowForce && FlywayConfig.getInstance(project).state.useFlywayForce) return true
        return FlywayInfoProviderEP.all().any { it.isFlywaySupported(project) }
    }

    fun getAssociatedDataSourceId(psiFile: PsiFileSystemItem): Pair<String, FlywayProjectConfigs?>? {
        // Provider order decides the result: the first non-null answer wins and later providers
        // are not asked.
        return FlywayInfoProviderEP.all().firstNotNullOfOrNull { it.getAssociatedDataSourceId(psiFile) }
    }

    fun getFlywayConfigsForDirectory(directory: PsiDirectory): List<FlywayProjectConfigs> {
        // Results from all providers are concatenated in order, without removing duplicates.
        return FlywayInfoProviderEP.all().flatMap { it.getFlywayConfigsForDirectory(directory) }
    }

    fun getFlywayConfigsForModule(module: Module): List<Pair<String, FlywayProjectConfigs>> {
        return FlywayInfoProviderEP.all().flatMap { it.getFlywayConfigsForModule(module) }
    }

    fun getFlywayConfigsForDataSource(project: Project, dataSourceId: String): FlywayProjectConfigs? {
        return FlywayInfoProviderEP.all().firstNotNullOfOrNull { it.getFlywayConfigsForDataSource(project, dataSourceId) }
    }

    fun isDirectoryInLocations(psiDirectory: PsiDirectory, locations: String): Boolean {
        val project = psiDirectory.project

        val locationList = locations.split(',').map { it.trim() }

        for (location in locationList) {
            // Splits at the first colon only, so "filesystem:C:/db" gives prefix filesystem and
            // path "C:/db". An entry without a colon is treated as classpath, and prefixes other
            // than these two are ignored.
            val (prefix, path) = if (':' in location) {
                location.substringBefore(':') to location.substringAfter(':')
            } else {
                "classpath" to location
            }

            if (prefix == "classpath") {
                // Without a registered FlywayJavaService, classpath entries never match.
                val javaService = project.serviceOrNull<FlywayJavaService>()
                if (javaService?.isDirectoryInClasspath(path, psiDirectory) == true) {
                    return true
                }
            } else if (prefix == "filesystem") {
                // The path is tried as absolute first, then relative to the guessed project
                // directory; entries that resolve to nothing are skipped.
                val virtualFile = VirtualFileManager.getInstance().findFileByUrl(VfsUtilCore.pathToUrl(path))
                    ?: ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(path)
                    ?: continue
                val directory = PsiManager.getInstance(project).findDirectory(virtualFile) ?: continue
                // Non-strict check, so the location directory itself counts as well as any
                // subdirectory.
                if (VfsUtilCore.isAncestor(directory.virtualFile, psiDirectory.virtualFile, false)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Greedy wrap: words split on whitespace runs are joined by single spaces, and a newline
     * starts when a line would exceed maxLineLength; over-long words are never broken. With max 5,
     * "aaa bbb" needs 3 + 4 = 7 > 5, giving "aaa\nbbb".
     */
    fun splitMessageToLines(message: String, maxLineLength: Int = 35): String {
        val words = message.split(Regex("\\s+"))
        return buildString {
            var currentLineLength = 0

            for (word in words) {
                // The first word is added as is
                if (isEmpty()) {
                    append(word)
                    currentLineLength = word.length
                    continue
                }
                // Adjust length calculation if there's already a word on the line
                val additionalLength = if (currentLineLength == 0) word.length else word.length + 1

                // If adding the word would exceed the max line length, start a new line
                if (currentLineLength + additionalLength <= maxLineLength) {
                    if (currentLineLength > 0) append(' ') // Add a space before the word if not at the start of a line
                    append(word)
                    currentLineLength += additionalLength
                } else {
                    append('\n') // Move to a new line
                    append(word)
                    currentLineLength = word.length
                }
            }
        }
    }
}
