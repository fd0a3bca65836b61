// Stand-in for the IDE host: the project view's folder and file nodes.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

class PsiDirectoryNode(project: Project, value: PsiDirectory) : ProjectViewNode<PsiDirectory>(project, value)

class PsiFileNode(project: Project, value: PsiFile) : ProjectViewNode<PsiFile>(project, value)
