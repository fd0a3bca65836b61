// Stand-in for the IDE host: read actions run their task on the executor they are submitted to.
package com.intellij.openapi.application

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

object ReadAction {
    fun <T> nonBlocking(task: () -> T): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

class NonBlockingReadAction<T>(private val task: () -> T) {
    /** Projects are not closed in the stand-in, so nothing expires. */
    fun expireWith(parentDisposable: Any): NonBlockingReadAction<T> = this

    /**
     * This runs the task with no read lock; IntelliJ holds one and restarts the task when a write
     * action comes.
     */
    fun submit(executor: Executor): CancellablePromise<T> = CancellablePromise(CompletableFuture.supplyAsync(task, executor))
}

class CancellablePromise<T>(private val future: CompletableFuture<T>) {
    init {
        future.whenComplete { _, error -> if (error != null) Logger.getInstance(ReadAction::class.java).debug("Read action failed", error) }
    }

    fun onSuccess(handler: (T) -> Unit): CancellablePromise<T> = apply { future.thenAccept(handler) }
}
