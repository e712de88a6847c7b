/*
 * Wraps a backend coverage node: id and label (such as "Beta 40%") come from it, children are
 * stored once read, and sortedChildren gives a sorted copy when a comparator is set, else the
 * stored list, which is null while unread.
 */
package com.jetbrains.dotCover.ui.coverageTree

import com.jetbrains.rider.model.RdDotCoverCoverageNode

class RiderDotCoverCoverageTreeNode(private val rdNode: RdDotCoverCoverageNode) {
    val id: Int get() = rdNode.id

    /** The children as read from the backend; null until they are read. */
    var children: List<RiderDotCoverCoverageTreeNode>? = null

    var comparator: Comparator<RiderDotCoverCoverageTreeNode>? = null

    val sortedChildren: List<RiderDotCoverCoverageTreeNode>?
        get() = comparator?.let { children?.sortedWith(it) } ?: children

    override fun toString(): String = "${rdNode.text} ${rdNode.coveragePercent}%"
}
