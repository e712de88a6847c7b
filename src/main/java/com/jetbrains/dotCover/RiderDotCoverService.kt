/*
 * Tells whether the application has this service registered; every dotCover action base checks it
 * on each update and hides its action when it is missing.
 */
package com.jetbrains.dotCover

import com.intellij.openapi.application.ApplicationManager

class RiderDotCoverService {
  companion object {
    fun isAvailable(): Boolean =
      ApplicationManager.getApplication().getService(RiderDotCoverService::class.java) != null
  }
}
