// Stand-in for the IDE host: the background executor, with a way for the host to wait until its work is done.
package com.intellij.util.concurrency

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future

object AppExecutorUtil {
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val pending = ConcurrentLinkedQueue<Future<*>>()

    /**
     * This returns a plain Executor, where the IDE gives an ExecutorService.
     */
    fun getAppExecutorService(): Executor = Executor { pending += pool.submit(it) }

    /** Waits for every task submitted so far, and for the tasks that those submit. */
    fun waitForBackgroundTasks() {
        while (true) (pending.poll() ?: return).get()
    }
}
