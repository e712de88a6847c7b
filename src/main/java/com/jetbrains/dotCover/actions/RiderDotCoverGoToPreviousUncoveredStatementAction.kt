/*
 * Passes the previous-uncovered-statement identifier to the shared base, adding nothing else.
 */
package com.jetbrains.dotCover.actions

@Suppress("unused", "SpellCheckingInspection")
class RiderDotCoverGoToPreviousUncoveredStatementAction : RiderDotCoverContextAnActionBase("Coverage.GoToPreviousUncoveredStatement")
