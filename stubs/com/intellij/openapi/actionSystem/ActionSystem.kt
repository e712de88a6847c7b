// Stand-in for the host IDE's platform API: actions, their events and the data context they read.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction {
    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

enum class ActionUpdateThread { EDT, BGT }

class AnActionEvent(val project: Project?, val dataContext: DataContext, val presentation: Presentation)

fun interface DataProvider {
    fun getData(dataId: String): Any?
}

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

class DataKey<T> private constructor(val name: String) {
    companion object {
        /**
         * Makes a new key each call; the platform shares one key per name.
         */
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}
