// Stand-in for the IDE's .NET backend: it fills a project's backend models from a text input and answers
// their calls from it. Input lines ('#' starts a comment):
//   node <id> <parent id, or - for the root> <coverage percent> <text>
//   continuousTestingEnabled <true|false>
//   continuousTestingHasIssues <true|false>
//   disabled <action id>
package com.jetbrains.rider.model

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.RdTask

class CoverageBackend(input: String) {
    private val parents = LinkedHashMap<RdDotCoverCoverageNode, Int?>()
    private val disabledActions = HashSet<String>()
    private val coverageModel = RdCoverageModel()
    private val actionModel = RdBackendActionModel()

    init {
        for (line in input.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"), limit = 5)
            when (words[0]) {
                "node" -> parents[RdDotCoverCoverageNode(words[1].toInt(), words[4], words[3].toInt())] = words[2].toIntOrNull()
                "continuousTestingEnabled" -> coverageModel.continuousTestingEnabled = words[1].toBooleanStrict()
                "continuousTestingHasIssues" -> coverageModel.continuousTestingHasIssues = words[1].toBooleanStrict()
                "disabled" -> disabledActions.add(words[1])
                else -> throw IllegalArgumentException("unknown input line: $line")
            }
        }
    }

    /** Binds the backend's side of the project's models. */
    fun attach(project: Project) {
        val tree = coverageModel.coverageTree
        tree.getRoot.set { _, _ -> RdTask.fromResult(parents.entries.first { it.value == null }.key) }
        tree.getChildren.set { _, id -> RdTask.fromResult(parents.filterValues { it == id }.keys.toList()) }
        actionModel.isEnabled.set { _, id -> RdTask.fromResult(id !in disabledActions) }
        actionModel.run.set { _, id ->
            project.out.println("backend runs action: $id")
            RdTask.fromResult(Unit)
        }
        project.services[RdCoverageModel::class.java] = coverageModel
        project.services[RdBackendActionModel::class.java] = actionModel
    }
}
