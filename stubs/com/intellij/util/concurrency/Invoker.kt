// Stand-in for the host IDE's platform API: runs tasks on the event dispatch thread or on one background thread.
package com.intellij.util.concurrency

import com.intellij.openapi.Disposable
import java.awt.EventQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Invoker private constructor(private val executor: Executor, private val isOwnThread: () -> Boolean) {
    val isValidThread: Boolean get() = isOwnThread()

    /** Runs [task] now when called on this invoker's thread, else queues it. */
    fun invoke(task: Runnable) = if (isValidThread) task.run() else invokeLater(task)

    fun invokeLater(task: Runnable) = executor.execute(task)

    /** Runs [task] on this invoker's thread and waits for its value. */
    fun <T> compute(task: () -> T): T {
        if (isValidThread) return task()
        val future = CompletableFuture.supplyAsync(task, executor)
        try {
            return future.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    companion object {
        fun forEventDispatchThread(parent: Disposable) = Invoker(EventQueue::invokeLater, EventQueue::isDispatchThread)

        /**
         * Ignores parent, so its daemon thread is never stopped, and runs tasks without the read
         * action the platform's background invoker takes.
         */
        fun forBackgroundThreadWithReadAction(parent: Disposable): Invoker {
            var thread: Thread? = null
            val executor = Executors.newSingleThreadExecutor { task ->
                Thread(task, "Invoker background thread").apply { isDaemon = true; thread = this }
            }
            return Invoker(executor) { Thread.currentThread() === thread }
        }
    }
}

interface InvokerSupplier {
    fun getInvoker(): Invoker
}
