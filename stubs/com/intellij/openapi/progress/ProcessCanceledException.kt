// Stand-in for the host IDE's platform API: thrown when running work is cancelled.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
