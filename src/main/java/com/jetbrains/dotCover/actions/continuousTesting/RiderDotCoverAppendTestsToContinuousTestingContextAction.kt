/*
 * An action with no behavior of its own that hands its fixed action ID to
 * RiderDotCoverContextAnActionBase.
 */
package com.jetbrains.dotCover.actions.continuousTesting

import com.jetbrains.dotCover.actions.RiderDotCoverContextAnActionBase

class RiderDotCoverAppendTestsToContinuousTestingContextAction: RiderDotCoverContextAnActionBase(actionId) {
  companion object {
    private val actionId = "Coverage.AppendTestsToContinuousTestingContext"
  }
}
