// Stand-in for the host IDE's platform API: tool windows and status-bar widgets. A tool window prints the
// tree it holds to the project's console when it is shown.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.TreeModel

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/**
 * A class in this stub built directly from a factory, unlike the IntelliJ Platform, where
 * ToolWindow is an interface whose instances come from ToolWindowManager.
 */
class ToolWindow(val id: String, private val project: Project, private val factory: ToolWindowFactory) {
    val component = JPanel(BorderLayout())
    val disposable = object : Disposable {}
    private var created = false

    fun show() {
        if (!created) factory.createToolWindowContent(project, this)
        created = true
        project.out.println("tool window shown: $id")
        val tree = findTree(component) ?: return
        val root = tree.model.root
        if (tree.isRootVisible) print(tree.model, root, 1) else children(tree.model, root).forEach { print(tree.model, it, 1) }
    }

    private fun print(model: TreeModel, node: Any, depth: Int) {
        project.out.println("  ".repeat(depth) + node)
        children(model, node).forEach { print(model, it, depth + 1) }
    }

    private fun children(model: TreeModel, node: Any) = (0 until model.getChildCount(node)).map { model.getChild(node, it) }

    private fun findTree(component: Component): JTree? =
        component as? JTree ?: (component as? Container)?.components?.firstNotNullOfOrNull(::findTree)
}

/**
 * A concrete class with a public map here, whereas the platform's ToolWindowManager is abstract.
 */
class ToolWindowManager {
    val toolWindows = LinkedHashMap<String, ToolWindow>()

    fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)!!
    }
}

interface StatusBarWidget

interface StatusBarWidgetFactory {
    fun createWidget(project: Project): StatusBarWidget
}
