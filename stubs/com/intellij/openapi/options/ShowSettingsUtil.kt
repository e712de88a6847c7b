// Stand-in for the host IDE's platform API: the settings dialog, which here only says which page it opens.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

class ShowSettingsUtil {
    fun showSettingsDialog(project: Project, nameToSelect: String) {
        project.out.println("settings dialog opened at page: $nameToSelect")
    }

    companion object {
        @JvmStatic
        fun getInstance(): ShowSettingsUtil = ShowSettingsUtil()
    }
}
