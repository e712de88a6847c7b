/*
 * Applies the same service gate to actions built on RiderBackendAction, which receive their action
 * id: without the registered coverage service the action is disabled and hidden, otherwise the
 * inherited update decides.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.actions.base.RiderBackendAction

abstract class RiderDotCoverAnActionWithBackendUpdate(actionId: String) : RiderBackendAction(actionId) {
  override fun update(e: AnActionEvent) {
    if (RiderDotCoverService.isAvailable()) super.update(e) else e.presentation.isEnabledAndVisible = false
  }
}
