// Stand-in for the host's protocol library, in one process: a call whose other side is the handler set on it.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.IScheduler
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.threading.SynchronousScheduler
import java.time.Duration
import java.util.concurrent.TimeoutException

class RpcTimeouts(val warnAwaitTimeMs: Long, val errorAwaitTimeMs: Long)

/**
 * start ignores lifetime and responseScheduler and calls the handler on the calling thread,
 * whereas the rd library sends the request to the other side.
 */
class RdCall<TReq, TRes> {
    private lateinit var handler: (Lifetime, TReq) -> RdTask<TRes>

    /** Binds the answering side: [handler] returns the task that it completes when it has the answer. */
    fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
        this.handler = handler
    }

    /** Sends [request]; the task has its result once the handler completes it. */
    fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler): IRdTask<TRes> = handler(lifetime, request)

    /** Sends [request] and waits for the answer. */
    fun sync(request: TReq, timeouts: RpcTimeouts = RpcTimeouts(200, 30000)): TRes {
        val task = start(Lifetime.Eternal, request, SynchronousScheduler)
        if (!SpinWait.spinUntil(Lifetime.Eternal, Duration.ofMillis(timeouts.errorAwaitTimeMs)) { task.result.hasValue })
            throw TimeoutException("no answer in ${timeouts.errorAwaitTimeMs} ms")
        return task.result.valueOrThrow.unwrap()
    }
}
