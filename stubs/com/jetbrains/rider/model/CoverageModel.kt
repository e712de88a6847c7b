// Stand-in for the IDE's .NET backend: the protocol models that a project's backend holds.
package com.jetbrains.rider.model

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

class RdDotCoverCoverageNode(val id: Int, val text: String, val coveragePercent: Int)

class RdDotCoverCoverageTreeViewModel {
    val treeStructureChanged = Signal.Void()
    val treeDataChanged = Signal.Void()
    val getRoot = RdCall<Unit, RdDotCoverCoverageNode>()
    val getChildren = RdCall<Int, List<RdDotCoverCoverageNode>>()
}

class RdDotCoverCoverageTreeSearch {
    val searchIsFinished = Signal.Void()
}

/** The backend's coverage model: the coverage tree, its search and the continuous-testing state. */
class RdCoverageModel {
    val coverageTree = RdDotCoverCoverageTreeViewModel()
    val coverageTreeSearch = RdDotCoverCoverageTreeSearch()

    @Volatile
    var continuousTestingEnabled = false

    @Volatile
    var continuousTestingHasIssues = false
}

/** The backend's actions: whether one is enabled, and running one. */
class RdBackendActionModel {
    val isEnabled = RdCall<String, Boolean>()
    val run = RdCall<String, Unit>()
}

val Project.coverageModel: RdCoverageModel get() = getService(RdCoverageModel::class.java)!!

val Project.backendActionModel: RdBackendActionModel get() = getService(RdBackendActionModel::class.java)!!
