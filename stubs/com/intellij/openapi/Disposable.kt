// Stand-in for the host IDE's platform API: a parent that owns what is created under it.
package com.intellij.openapi

/**
 * Has no dispose method, unlike the platform's Disposable.
 */
interface Disposable
