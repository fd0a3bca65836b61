// Stand-in for kotlinx.coroutines (the maker's library): launch starts its block on the IDE host's background executor.
package kotlinx.coroutines

import com.intellij.util.concurrency.AppExecutorUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine

interface CoroutineScope {
    val coroutineContext: CoroutineContext
}

/**
 * Unlike kotlinx.coroutines, launch here returns no Job and cannot be cancelled.
 */
fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit) {
    AppExecutorUtil.getAppExecutorService().execute {
        block.startCoroutine(this, Continuation(coroutineContext) { it.getOrThrow() })
    }
}
