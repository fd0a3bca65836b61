// Stand-in for the IDE host: what a run is started with.
package com.intellij.execution.runners

import com.intellij.openapi.project.Project

class ExecutionEnvironment(val project: Project, val runProfileName: String)
