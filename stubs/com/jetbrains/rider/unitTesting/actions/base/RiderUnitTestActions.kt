// Stand-in for the host IDE: the bases of unit-test actions. Performing one hands its target to the unit-test
// runner, which here prints it to the project's console.
package com.jetbrains.rider.unitTesting.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget

abstract class RiderUnitTestAnActionBase(private val backendId: String) : AnAction() {
    abstract fun getTarget(): RiderUnitTestTarget

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        e.project?.out?.println("unit-test runner: $backendId ${getTarget()}")
    }
}

/** The same, for the unit-test tool window. */
abstract class RiderUnitTestTwActionBase(backendId: String, availableInSearchField: Boolean) : RiderUnitTestAnActionBase(backendId)
