// Stand-in for the IDE host: a run's process and its listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val text: String)

interface ProcessListener {
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()

    fun addProcessListener(listener: ProcessListener) {
        listeners += listener
    }

    fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
}

/** A real OS process; its output, with errors merged in, reaches the listeners a line at a time. */
class OSProcessHandler(commandLine: List<String>, workDirectory: File) : ProcessHandler() {
    private val process = ProcessBuilder(commandLine).directory(workDirectory).redirectErrorStream(true).start()
    private val stdout = Key<String>("stdout")

    /** Reads the output to its end, then gives the exit code. */
    fun startNotify(): Int {
        // This startNotify blocks until the process ends and returns its exit code; IntelliJ's
        // returns at once and reads output on pooled threads.
        process.inputStream.bufferedReader().forEachLine { notifyTextAvailable("$it\n", stdout) }
        return process.waitFor()
    }
}
