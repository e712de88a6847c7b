/*
 * Provides a status-bar widget that also acts as a data provider, so actions invoked from it can
 * read the project's continuous-testing state under the two keys. Nothing is cached: every request
 * reads the coverage model's member again, and an unknown data id gives null. The factory makes a
 * new widget for each project it is asked for.
 */
package com.jetbrains.dotCover.ui.coverageIndicator

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.rider.model.coverageModel

/** The status-bar widget of continuous testing; actions invoked from it read its state under the two data keys. */
class CoverageIndicatorWidget(private val project: Project) : StatusBarWidget, DataProvider {
  /**
   * Matches on key names, so any DataKey created with the same name reads the same value.
   */
  override fun getData(dataId: String): Any? = when (dataId) {
    continuousTestingEnabled.name -> project.coverageModel.continuousTestingEnabled
    continuousTestingHasIssues.name -> project.coverageModel.continuousTestingHasIssues
    else -> null
  }

  companion object {
    @JvmField
    val continuousTestingEnabled = DataKey.create<Boolean>("ContinuousTestingEnabled")

    @JvmField
    val continuousTestingHasIssues = DataKey.create<Boolean>("ContinuousTestingHasIssues")
  }
}

class CoverageIndicatorWidgetFactory : StatusBarWidgetFactory {
  override fun createWidget(project: Project): StatusBarWidget = CoverageIndicatorWidget(project)
}
