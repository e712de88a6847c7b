// Stand-in for the host's protocol library: schedulers and a wait that polls a condition.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Duration

/**
 * Empty here, unlike rd's IScheduler, which has queue and isActive members.
 */
interface IScheduler

/** Delivers responses on the thread that produces them. */
object SynchronousScheduler : IScheduler

object SpinWait {
    /** Waits until [condition] holds (true), the [timeout] passes or the [lifetime] ends (false). */
    fun spinUntil(lifetime: Lifetime, timeout: Duration, condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (lifetime.isAlive) {
            if (condition()) return true
            if (System.nanoTime() - deadline >= 0) return false
            Thread.sleep(1)
        }
        return false
    }
}
