/*
 * Helpers for driving IdeStandIn in tests: printedBy builds a fresh one, which also becomes the
 * global application, and returns its console output with blank lines dropped; withoutService
 * removes the coverage service so the actions' hidden path can be checked.
 */
package com.jetbrains.dotCover

import com.intellij.idea.IdeStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Starts the IDE stand-in on [input], lets [prepare] adjust it, performs [actionIds] and returns the lines it printed. */
fun printedBy(input: String, vararg actionIds: String, prepare: (IdeStandIn) -> Unit = {}): List<String> {
  val output = ByteArrayOutputStream()
  val ide = IdeStandIn(input, PrintStream(output, true))
  // Runs after the plugin's services are registered and before any action, so it can remove them.
  prepare(ide)
  actionIds.forEach(ide::perform)
  return output.toString().lines().filter { it.isNotEmpty() }
}

fun withoutService(ide: IdeStandIn) {
  ide.application.services.remove(RiderDotCoverService::class.java)
}
