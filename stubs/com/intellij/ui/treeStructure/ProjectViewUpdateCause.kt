// Stand-in for the IDE host.
package com.intellij.ui.treeStructure

enum class ProjectViewUpdateCause { PLUGIN_SPRING }
