/*
 * Coroutine dispatcher sending all blocks to DefaultScheduler as NonBlocking tasks, using tail
 * dispatch only for yields; asking for parallelism of MAX_PARALLELISM or more returns this same
 * dispatcher.
 */
package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.checkParallelism
import kotlin.coroutines.CoroutineContext

internal object TaskDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        DefaultScheduler.dispatch(block, NonBlocking, false)

    override fun dispatchYield(context: CoroutineContext, block: Runnable) =
        DefaultScheduler.dispatch(block, NonBlocking, tailDispatch = true)

    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        parallelism.checkParallelism()
        return if (parallelism >= MAX_PARALLELISM) this else super.limitedParallelism(parallelism)
    }
}
