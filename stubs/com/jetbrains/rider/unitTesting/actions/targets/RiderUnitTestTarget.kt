// Stand-in for the host IDE: what a unit-test action asks the unit-test runner to do.
package com.jetbrains.rider.unitTesting.actions.targets

enum class RiderUnitTestTargetOperation { Execute }

enum class RiderUnitTestTargetExecutor { DotCover }

enum class RiderUnitTestTargetScope { SelectedElements, CurrentNotEmptySession, Solution }

data class RiderUnitTestTarget(
    val operation: RiderUnitTestTargetOperation,
    val executor: RiderUnitTestTargetExecutor,
    val scope: RiderUnitTestTargetScope,
)
