// Stand-in for the host IDE's platform API: lifetimes bound to a Disposable.
// The stand-in host never disposes its parts, so such a lifetime lasts until the process ends.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.createLifetime(): Lifetime = LifetimeDefinition()
