/*
 * Solution-wide DotCover run, built on the base that hides the action while the coverage service
 * is unavailable.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverSolutionTwAction : RiderDotCoverUnitTestTwActionBase("UnitTest.CoverSolutionTw") {
    /**
     * The target matches the one built by RiderUnitTestCoverSolutionAction; only the backend id
     * and the base class differ.
     */
    override fun getTarget() =
            RiderUnitTestTarget(RiderUnitTestTargetOperation.Execute, RiderUnitTestTargetExecutor.DotCover, RiderUnitTestTargetScope.Solution)
}
