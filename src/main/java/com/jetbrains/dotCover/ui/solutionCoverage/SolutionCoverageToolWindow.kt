/*
 * Builds the solution-coverage tool window as a scrolled JTree over an AsyncTreeModel bound to the
 * window's disposable, which wraps a coverage tree model fed by the project's backend tree and
 * search models. The model's root is hidden, so its children form the top level.
 * showCoverageToolWindow looks the window up by COVERAGE_TOOL_WINDOW_ID and does nothing when none
 * is registered under it.
 */
package com.jetbrains.dotCover.ui.solutionCoverage

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.tree.AsyncTreeModel
import com.jetbrains.dotCover.ui.coverageTree.RiderDotCoverCoverageTreeModel
import com.jetbrains.rider.model.coverageModel
import javax.swing.JScrollPane
import javax.swing.JTree

const val COVERAGE_TOOL_WINDOW_ID = "Solution Coverage"

fun Project.showCoverageToolWindow() {
  ToolWindowManager.getInstance(this).getToolWindow(COVERAGE_TOOL_WINDOW_ID)?.show()
}

class SolutionCoverageToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val model = project.coverageModel
    val treeModel = RiderDotCoverCoverageTreeModel(model.coverageTree, model.coverageTreeSearch)
    val tree = JTree(AsyncTreeModel(treeModel, toolWindow.disposable))
    tree.isRootVisible = false
    toolWindow.component.add(JScrollPane(tree))
  }
}
