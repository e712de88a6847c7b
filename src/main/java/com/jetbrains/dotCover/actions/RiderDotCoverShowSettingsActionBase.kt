/*
 * Opens the settings dialog on the page passed to the constructor, and hides the action whenever
 * the coverage service reports itself unavailable.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.dotCover.RiderDotCoverService

abstract class RiderDotCoverShowSettingsActionBase(@param:NlsContexts.ConfigurableName private val settingPageId: String) :
  DumbAwareAction() {
  /**
   * When the service is available, the default update decides the presentation; otherwise the
   * action is both disabled and hidden.
   */
  override fun update(event: AnActionEvent) {
    if (RiderDotCoverService.isAvailable()) {
      super.update(event)
    }
    else {
      event.presentation.setEnabledAndVisible(false)
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    ShowSettingsUtil.getInstance().showSettingsDialog(project, settingPageId)
  }

  /**
   * Update checks run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
