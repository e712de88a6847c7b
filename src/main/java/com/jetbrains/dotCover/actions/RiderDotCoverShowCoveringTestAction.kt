/*
 * Passes the covering-test identifier to the shared base, adding nothing else.
 */
package com.jetbrains.dotCover.actions

@Suppress("unused", "SpellCheckingInspection")
class RiderDotCoverShowCoveringTestAction : RiderDotCoverContextAnActionBase("Coverage.ShowCoveringTest")
