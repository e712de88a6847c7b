// Stand-in for the host IDE: the base of actions that the .NET backend carries out.
package com.jetbrains.rider.actions.base

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rider.model.backendActionModel

/** Asks the backend whether [backendActionId] is enabled, and has the backend run it when performed. */
abstract class RiderBackendAction(private val backendActionId: String) : AnAction() {
    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) e.presentation.isEnabledAndVisible = false
        else e.presentation.isEnabled = project.backendActionModel.isEnabled.sync(backendActionId)
    }

    override fun actionPerformed(e: AnActionEvent) {
        e.project?.backendActionModel?.run?.sync(backendActionId)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
