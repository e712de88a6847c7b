/*
 * Tests the coverage tree model against in-process backend handlers: getRoot answers one node,
 * getChildren answers two fixed nodes while counting its calls, and reads go through the model's
 * own invoker. The cases cover the tool window printout, caching, ordering, rereads on backend
 * signals and cancellation.
 */
package com.jetbrains.dotCover.ui.coverageTree

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.dotCover.printedBy
import com.jetbrains.dotCover.withoutService
import com.jetbrains.rd.framework.RdTask
import com.jetbrains.rider.model.RdDotCoverCoverageNode
import com.jetbrains.rider.model.RdDotCoverCoverageTreeSearch
import com.jetbrains.rider.model.RdDotCoverCoverageTreeViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.EventQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener

class RiderDotCoverCoverageTreeModelTest {
  /**
   * Set as the global application; the cancellation test toggles its write-action flag.
   */
  private val application = ApplicationEx().also(ApplicationManager::setApplication)
  private val rdTree = RdDotCoverCoverageTreeViewModel()
  private val rdSearch = RdDotCoverCoverageTreeSearch()
  private var childrenAsked = 0
  private val model = RiderDotCoverCoverageTreeModel(rdTree, rdSearch)

  init {
    rdTree.getRoot.set { _, _ -> RdTask.fromResult(RdDotCoverCoverageNode(1, "Solution", 50)) }
    // Beta comes first, so only a comparator can put Alpha first.
    rdTree.getChildren.set { _, _ ->
      childrenAsked++
      RdTask.fromResult(listOf(RdDotCoverCoverageNode(2, "Beta", 40), RdDotCoverCoverageNode(3, "Alpha", 60)))
    }
  }

  /**
   * The model root's single child is the backend root, obtained without the getChildren handler
   * since the count stays 1; compute rethrows failures from the invoker thread unwrapped.
   */
  private fun rootChildren(): List<String> =
    model.getInvoker().compute { model.getChildren(model.getChildren(model.root).single()).map { it.toString() } }

  @Test
  fun `show coverage details shows the backend's tree in the tool window`() {
    // Each line gives id, parent id (- for none), percent and text, as the expected nesting shows.
    val input = "node 1 - 70 Solution\nnode 2 1 80 Calculator\nnode 3 2 100 Calculator.Add\nnode 4 1 40 Cli"
    assertEquals(
      listOf(
        "Coverage.ShowCoverageDetails: enabled=true, visible=true",
        "tool window shown: Solution Coverage",
        "  Solution 70%",
        "    Calculator 80%",
        "      Calculator.Add 100%",
        "    Cli 40%"),
      printedBy(input, "Coverage.ShowCoverageDetails"))
    assertEquals(
      listOf("Coverage.ShowCoverageDetails: enabled=false, visible=false"),
      printedBy(input, "Coverage.ShowCoverageDetails", prepare = ::withoutService))
  }

  @Test
  fun `children are read once, ordered by the comparator, and read again after each backend signal`() {
    val events = LinkedBlockingQueue<TreeModelEvent>()
    model.addTreeModelListener(object : TreeModelListener {
      override fun treeNodesChanged(e: TreeModelEvent) {}
      override fun treeNodesInserted(e: TreeModelEvent) {}
      override fun treeNodesRemoved(e: TreeModelEvent) {}
      override fun treeStructureChanged(e: TreeModelEvent) { events.add(e) }
    })
    assertEquals(listOf("Beta 40%", "Alpha 60%"), rootChildren())
    assertEquals(listOf("Beta 40%", "Alpha 60%"), rootChildren())
    assertEquals(1, childrenAsked)

    // The change event must already be queued when invokeAndWait returns, and reordering must not
    // ask the backend again.
    EventQueue.invokeAndWait { model.comparator = compareBy { it.toString() } }
    assertNotNull(events.poll())
    assertEquals(listOf("Alpha 60%", "Beta 40%"), rootChildren())
    assertEquals(1, childrenAsked)

    // Each signal must fire a change, possibly later, and force one reread, so three signals take
    // the count from 1 to 4.
    for (signal in listOf(rdTree.treeStructureChanged, rdTree.treeDataChanged, rdSearch.searchIsFinished)) {
      signal.fire(Unit)
      assertNotNull(events.poll(5, TimeUnit.SECONDS))
      assertEquals(listOf("Alpha 60%", "Beta 40%"), rootChildren())
    }
    assertEquals(4, childrenAsked)
  }

  @Test
  fun `a pending write action or a cancelled call gives ProcessCanceledException`() {
    // This task has no result until it is cancelled below, so neither read can end with an answer.
    val pending = RdTask<List<RdDotCoverCoverageNode>>()
    rdTree.getChildren.set { _, _ -> pending }
    application.isWriteActionPending = true
    // A pending write action must end the read with ProcessCanceledException.
    assertThrows<ProcessCanceledException> { rootChildren() }

    application.isWriteActionPending = false
    // A Cancelled result must also surface as ProcessCanceledException, not as the
    // CancellationException that unwrap throws.
    pending.cancel()
    assertThrows<ProcessCanceledException> { rootChildren() }
  }
}
