// Stand-in for the host IDE's platform API: the application's write-action state.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

open class ApplicationEx : Application() {
    /**
     * Settable here; the platform only reports it.
     */
    @Volatile
    var isWriteActionPending: Boolean = false
}

object ApplicationManagerEx {
    @JvmStatic
    fun getApplicationEx(): ApplicationEx = ApplicationManager.getApplication() as ApplicationEx
}
