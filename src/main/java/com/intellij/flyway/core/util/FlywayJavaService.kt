/*
 * Project service that decides whether a directory lies under a classpath location.
 */
package com.intellij.flyway.core.util

import com.intellij.psi.PsiDirectory
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface FlywayJavaService {

    fun isDirectoryInClasspath(path: String, psiDirectory: PsiDirectory): Boolean
}
