// Stand-in for the host's protocol library: signals and optional properties.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

/** Fires each value to the handlers advised on it, while their lifetimes are alive. */
class Signal<T> : ISource<T> {
    private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    fun fire(value: T) = handlers.forEach { it(value) }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        handlers.add(handler)
        lifetime.onTermination { handlers.remove(handler) }
    }

    companion object {
        fun Void(): Signal<Unit> = Signal()
    }
}

interface IOptPropertyView<out T : Any> {
    val valueOrNull: T?
}

class OptProperty<T : Any> : IOptPropertyView<T> {
    @Volatile
    override var valueOrNull: T? = null
        private set

    /**
     * Stores the value without notifying anyone, unlike rd's OptProperty, which fires its change
     * signal to handlers advised on it.
     */
    fun set(value: T) {
        valueOrNull = value
    }
}

val <T : Any> IOptPropertyView<T>.hasValue: Boolean get() = valueOrNull != null

val <T : Any> IOptPropertyView<T>.valueOrThrow: T get() = valueOrNull ?: throw IllegalStateException("property has no value")
