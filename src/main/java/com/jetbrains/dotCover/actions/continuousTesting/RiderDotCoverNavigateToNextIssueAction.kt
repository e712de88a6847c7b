/*
 * Shows the next-issue action only while continuous testing is enabled and has issues, read from
 * the CoverageIndicatorWidget data keys.
 */
package com.jetbrains.dotCover.actions.continuousTesting

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.actions.RiderDotCoverContextAnActionBase
import com.jetbrains.dotCover.ui.coverageIndicator.CoverageIndicatorWidget

class RiderDotCoverNavigateToNextIssueAction: RiderDotCoverContextAnActionBase(actionId) {
  companion object {
    private val actionId = "Coverage.NavigateToNextIssue"
  }

  override fun update(e: AnActionEvent) {
    // The base update runs first, so the visibility assigned below is the final value.
    super.update(e)
    // A missing key counts as false, so with no widget data the action stays hidden.
    val ctEnabled = e.dataContext.getData(CoverageIndicatorWidget.continuousTestingEnabled) ?: false
    val ctHasIssues = e.dataContext.getData(CoverageIndicatorWidget.continuousTestingHasIssues) ?: false
    e.presentation.isEnabledAndVisible = ctEnabled && ctHasIssues
  }
}
