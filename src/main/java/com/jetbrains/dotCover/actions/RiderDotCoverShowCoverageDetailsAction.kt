/*
 * Opens the coverage tool window for the event's project, and silently does nothing when the event
 * has no project.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.ui.solutionCoverage.showCoverageToolWindow

class RiderDotCoverShowCoverageDetailsAction : RiderDotCoverAnActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    project.showCoverageToolWindow()
  }
}
