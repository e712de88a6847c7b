// Stand-in for the host's protocol library: lifetimes that run their termination actions once, when they end.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
    private val terminationActions = CopyOnWriteArrayList<() -> Unit>()

    @Volatile
    var isAlive: Boolean = true
        private set

    fun onTermination(action: () -> Unit) {
        if (isAlive) terminationActions.add(action) else action()
    }

    protected fun terminateLifetime() {
        isAlive = false
        terminationActions.reversed().forEach { it() }
        terminationActions.clear()
    }

    companion object {
        val Eternal: Lifetime = Lifetime()
    }
}

class LifetimeDefinition : Lifetime() {
    fun terminate() = terminateLifetime()
}
