// Stand-in for the host's protocol library: the protocol's assertion logger.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.util.Logger

object RdReactiveBase {
    val logAssert = Logger("protocol.assert")
}
