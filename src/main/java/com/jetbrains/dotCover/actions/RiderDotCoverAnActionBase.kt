/*
 * Base for dumb-aware dotCover actions: each update disables and hides the action while the
 * coverage service is not registered, otherwise defers to the inherited update, and asks to be
 * updated on a background thread.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.dotCover.RiderDotCoverService

abstract class RiderDotCoverAnActionBase : DumbAwareAction() {
  override fun update(event: AnActionEvent) {
    if (RiderDotCoverService.isAvailable()) super.update(event) else event.presentation.isEnabledAndVisible = false
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
