// Stand-in for the host IDE's platform API: a tree model built on a list of children, and one that runs
// every call of the model it wraps on that model's invoker.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.InvokerSupplier
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

abstract class BaseTreeModel<T> : TreeModel, Disposable {
    private val listeners = CopyOnWriteArrayList<TreeModelListener>()

    abstract fun getChildren(parent: Any?): List<T>

    override fun getChild(parent: Any?, index: Int): Any? = getChildren(parent)[index]

    override fun getChildCount(parent: Any?): Int = getChildren(parent).size

    override fun isLeaf(node: Any?): Boolean = getChildCount(node) == 0

    override fun getIndexOfChild(parent: Any?, child: Any?): Int = getChildren(parent).indexOf(child)

    override fun valueForPathChanged(path: TreePath?, newValue: Any?) {}

    override fun addTreeModelListener(listener: TreeModelListener) {
        listeners.add(listener)
    }

    override fun removeTreeModelListener(listener: TreeModelListener) {
        listeners.remove(listener)
    }

    fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<Any>?) {
        val event = TreeModelEvent(this, path, indices, children)
        listeners.forEach { it.treeStructureChanged(event) }
    }
}

/**
 * Every call blocks until the invoker answers, and parent is ignored, while the platform's
 * AsyncTreeModel answers from its own cache, loads nodes in the background and is disposed with
 * parent.
 */
class AsyncTreeModel(private val model: TreeModel, parent: Disposable) : TreeModel by model {
    private val invoker = (model as InvokerSupplier).getInvoker()

    override fun getRoot(): Any = invoker.compute { model.root }

    override fun getChild(parent: Any?, index: Int): Any = invoker.compute { model.getChild(parent, index) }

    override fun getChildCount(parent: Any?): Int = invoker.compute { model.getChildCount(parent) }

    override fun isLeaf(node: Any?): Boolean = invoker.compute { model.isLeaf(node) }

    override fun getIndexOfChild(parent: Any?, child: Any?): Int = invoker.compute { model.getIndexOfChild(parent, child) }
}
