// Stand-in for the host IDE's platform API: a project, with its services and the console the host prints to.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import java.io.PrintStream

class Project(val out: PrintStream) : ComponentManager()

abstract class DumbAwareAction : AnAction()
