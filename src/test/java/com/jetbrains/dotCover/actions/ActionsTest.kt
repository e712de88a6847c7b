/*
 * Checks the action bases through IdeStandIn by its exact console output: a presentation line per
 * action, then what the action caused. With the coverage service removed, each action prints only
 * enabled=false, visible=false, since only actions shown enabled are performed.
 */
package com.jetbrains.dotCover.actions

import com.jetbrains.dotCover.printedBy
import com.jetbrains.dotCover.withoutService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActionsTest {
  @Test
  fun `show settings opens the coverage page and is hidden without the service`() {
    assertEquals(
      listOf("Coverage.ShowSettings: enabled=true, visible=true", "settings dialog opened at page: Coverage"),
      printedBy("", "Coverage.ShowSettings"))
    assertEquals(
      listOf("Coverage.ShowSettings: enabled=false, visible=false"),
      printedBy("", "Coverage.ShowSettings", prepare = ::withoutService))
  }

  @Test
  fun `backend actions have the backend run their own id while it reports them enabled`() {
    // The "disabled <id>" input keeps that action visible but disabled, so it is not performed and
    // prints no backend line.
    assertEquals(
      listOf(
        "Coverage.ShowCoveringTest: enabled=true, visible=true",
        "backend runs action: Coverage.ShowCoveringTest",
        "Coverage.TriggerContinuousTesting: enabled=false, visible=true"),
      printedBy("disabled Coverage.TriggerContinuousTesting", "Coverage.ShowCoveringTest", "Coverage.TriggerContinuousTesting"))
    assertEquals(
      listOf("Coverage.TriggerContinuousTesting: enabled=true, visible=true", "backend runs action: Coverage.TriggerContinuousTesting"),
      printedBy("", "Coverage.TriggerContinuousTesting"))
    // Without the service the gate hides the action before the inherited update runs.
    assertEquals(
      listOf("Coverage.ShowCoveringTest: enabled=false, visible=false"),
      printedBy("", "Coverage.ShowCoveringTest", prepare = ::withoutService))
  }

  @Test
  fun `cover actions hand the unit-test runner their target and are hidden without the service`() {
    // The expected targets differ only in scope, Solution or SelectedElements; both use the
    // DotCover executor.
    assertEquals(
      listOf(
        "UnitTest.CoverSolution: enabled=true, visible=true",
        "unit-test runner: UnitTest.CoverSolution RiderUnitTestTarget(operation=Execute, executor=DotCover, scope=Solution)",
        "UnitTest.CoverContextTw: enabled=true, visible=true",
        "unit-test runner: UnitTest.CoverContextTw RiderUnitTestTarget(operation=Execute, executor=DotCover, scope=SelectedElements)"),
      printedBy("", "UnitTest.CoverSolution", "UnitTest.CoverContextTw"))
    assertEquals(
      listOf("UnitTest.CoverSolution: enabled=false, visible=false", "UnitTest.CoverContextTw: enabled=false, visible=false"),
      printedBy("", "UnitTest.CoverSolution", "UnitTest.CoverContextTw", prepare = ::withoutService))
  }
}
