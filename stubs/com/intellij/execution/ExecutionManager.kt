// Stand-in for the IDE host: runs a command line as a run configuration and shows its output in a console.
package com.intellij.execution

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.AppExecutorUtil

interface ExecutionListener {
    fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
}

/** Each line printed goes through the filters of the registered ConsoleFilterProviders. */
class ConsoleView(project: Project) : ProcessListener {
    private val filters = ConsoleFilterProvider.EP_NAME.extensionList.flatMap { it.getDefaultFilters(project).asList() }
    val text = StringBuilder()

    /** Each line with the results that the filters gave it, in offsets of the whole text. */
    val lines = mutableListOf<Pair<String, List<Filter.Result>>>()

    fun print(line: String) {
        text.append(line)
        lines += line to filters.mapNotNull { it.applyFilter(line, text.length) }
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text)
}

class ExecutionManager(private val project: Project) {
    /** Runs the command in the project folder: processStarted is published before the process's output is read. */
    fun execute(name: String, commandLine: List<String>, executorId: String = "Run"): ConsoleView {
        val handler = OSProcessHandler(commandLine, project.baseDir.toNioPath().toFile())
        val console = ConsoleView(project)
        handler.addProcessListener(console)
        project.messageBus.listeners(ExecutionListener::class.java).forEach { it.processStarted(executorId, ExecutionEnvironment(project, name), handler) }
        AppExecutorUtil.waitForBackgroundTasks()
        handler.startNotify()
        AppExecutorUtil.waitForBackgroundTasks()
        return console
    }

    companion object {
        fun getInstance(project: Project): ExecutionManager = project.service()
    }
}
