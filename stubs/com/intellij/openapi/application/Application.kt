// Stand-in for the host IDE's platform API: the application and its services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

open class Application : ComponentManager()

object ApplicationManager {
    @Volatile
    private var application: Application? = null

    /**
     * Throws when unset, where the platform's returns null.
     */
    @JvmStatic
    fun getApplication(): Application = application ?: error("no application is running")

    @JvmStatic
    fun setApplication(application: Application) {
        this.application = application
    }
}
