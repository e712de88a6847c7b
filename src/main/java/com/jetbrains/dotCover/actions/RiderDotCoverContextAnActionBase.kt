/*
 * A dotCover action base that only passes its action id to the backend-updated parent.
 */
package com.jetbrains.dotCover.actions

abstract class RiderDotCoverContextAnActionBase(actionId: String) : RiderDotCoverAnActionWithBackendUpdate(actionId)
