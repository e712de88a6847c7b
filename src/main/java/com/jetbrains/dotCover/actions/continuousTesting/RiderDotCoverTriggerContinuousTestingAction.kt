/*
 * An action that relies on RiderDotCoverAnActionWithBackendUpdate, and keeps one mutable flag
 * shared by every instance.
 */
package com.jetbrains.dotCover.actions.continuousTesting

import com.jetbrains.dotCover.actions.RiderDotCoverAnActionWithBackendUpdate

class RiderDotCoverTriggerContinuousTestingAction: RiderDotCoverAnActionWithBackendUpdate(actionId) {
    companion object {
        private val actionId = "Coverage.TriggerContinuousTesting"

        @JvmField
        var active: Boolean = false
    }
}
