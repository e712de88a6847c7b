/*
 * Base class for unit-test actions that hide themselves while the coverage service is unavailable
 * and otherwise leave the presentation to the parent's update.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.unitTesting.actions.base.RiderUnitTestTwActionBase

abstract class RiderDotCoverUnitTestTwActionBase(backendId: String, availableInSearchField: Boolean = false)
    : RiderUnitTestTwActionBase(backendId, availableInSearchField) {

    override fun update(e: AnActionEvent) {
        // Checked on each update call, so the action shows or hides as availability changes; when
        // available, super decides the enabled state.
        if(RiderDotCoverService.isAvailable())
            super.update(e)
        else{
            e.presentation.isEnabledAndVisible = false
        }
    }
}
