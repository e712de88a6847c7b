// Stand-in for the host IDE's platform API: localization context annotations.
package com.intellij.openapi.util

interface NlsContexts {
    annotation class ConfigurableName
}
