/*
 * Passes the code-highlighting toggle identifier to the shared base, adding nothing else.
 */
package com.jetbrains.dotCover.actions

@Suppress("unused", "SpellCheckingInspection")
class RiderDotCoverToggleCodeHighlightingAction : RiderDotCoverContextAnActionBase("Coverage.ToggleCodeHighlighting")
