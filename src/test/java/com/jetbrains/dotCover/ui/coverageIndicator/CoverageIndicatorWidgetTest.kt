/*
 * Checks, through the input's continuous-testing flags, that the next-issue action is shown,
 * enabled and run on the backend only when both flags are true; either flag alone leaves it hidden
 * and disabled.
 */
package com.jetbrains.dotCover.ui.coverageIndicator

import com.jetbrains.dotCover.printedBy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CoverageIndicatorWidgetTest {
  @Test
  fun `navigate to next issue is shown only while continuous testing is on and has issues`() {
    val id = "Coverage.NavigateToNextIssue"
    assertEquals(listOf("$id: enabled=false, visible=false"), printedBy("continuousTestingHasIssues true", id))
    assertEquals(listOf("$id: enabled=false, visible=false"), printedBy("continuousTestingEnabled true", id))
    assertEquals(
      listOf("$id: enabled=true, visible=true", "backend runs action: $id"),
      printedBy("continuousTestingEnabled true\ncontinuousTestingHasIssues true", id))
  }
}
