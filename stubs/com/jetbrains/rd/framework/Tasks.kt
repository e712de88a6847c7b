// Stand-in for the host's protocol library: the task of a call and its result.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.hasValue
import java.util.concurrent.CancellationException

interface IRdTask<out T> {
    val result: IOptPropertyView<RdTaskResult<T>>
}

/** A call's task: it has a result once the other side answers or it is cancelled; the first result stays. */
class RdTask<T> : IRdTask<T> {
    override val result = OptProperty<RdTaskResult<T>>()

    fun set(value: T) = complete(RdTaskResult.Success(value))

    fun cancel() = complete(RdTaskResult.Cancelled)

    @Synchronized
    private fun complete(value: RdTaskResult<T>) {
        if (!result.hasValue) result.set(value)
    }

    companion object {
        fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().apply { set(value) }
    }
}

/**
 * Only Success and Cancelled exist here; the rd library's results also include a Fault case.
 */
sealed class RdTaskResult<out T> {
    class Success<out T>(val value: T) : RdTaskResult<T>()
    object Cancelled : RdTaskResult<Nothing>()

    fun unwrap(): T = when (this) {
        is Success -> value
        Cancelled -> throw CancellationException("task was cancelled")
    }
}

val IRdTask<*>.isCanceled: Boolean get() = result.valueOrNull is RdTaskResult.Cancelled
