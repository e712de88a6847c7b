/*
 * Passes the covering-test coverage-tree identifier to the shared base, adding nothing else.
 */
package com.jetbrains.dotCover.actions

@Suppress("unused", "SpellCheckingInspection")
class RiderDotCoverShowCoveringTestCoverageTreeAction : RiderDotCoverContextAnActionBase("Coverage.ShowCoveringTestCoverageTree")
