// Stand-in for the host IDE: it loads META-INF/plugin.xml from the classpath, creates what it registers for one
// project whose backend stand-in reads the given input, and performs actions as the IDE would, printing each
// action's presentation and what the host and the backend received.
// Usage: IdeStandIn <input file> <action id>...
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rider.model.CoverageBackend
import org.w3c.dom.Element
import java.awt.EventQueue
import java.io.File
import java.io.PrintStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

class IdeStandIn(input: String, out: PrintStream) {
    val application = ApplicationEx()
    val project = Project(out)
    private val actions = LinkedHashMap<String, AnAction>()
    private var dataContext = DataContext { null }

    init {
        ApplicationManager.setApplication(application)
        CoverageBackend(input).attach(project)
        val toolWindowManager = ToolWindowManager()
        project.services[ToolWindowManager::class.java] = toolWindowManager
        val pluginXml = javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("no META-INF/plugin.xml")
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml).documentElement
        for (element in root.elements("applicationService")) {
            val serviceClass = Class.forName(element.getAttribute("serviceImplementation"))
            application.services[serviceClass] = serviceClass.getDeclaredConstructor().newInstance()
        }
        for (element in root.elements("toolWindow")) {
            val id = element.getAttribute("id")
            toolWindowManager.toolWindows[id] = ToolWindow(id, project, create(element.getAttribute("factoryClass")))
        }
        for (element in root.elements("statusBarWidgetFactory")) {
            val widget = create<StatusBarWidgetFactory>(element.getAttribute("implementation")).createWidget(project)
            // Actions here read data only from the last status-bar widget that is a DataProvider,
            // whereas the IDE gathers data from the component the action is invoked in.
            if (widget is DataProvider) dataContext = DataContext(widget::getData)
        }
        for (element in root.elements("action")) {
            actions[element.getAttribute("id")] = create(element.getAttribute("class"))
        }
    }

    /** Updates the action on its update thread, then performs it on the event dispatch thread when it is shown enabled. */
    fun perform(id: String): Presentation? {
        val action = actions[id] ?: return null.also { project.out.println("$id: no such action") }
        val event = AnActionEvent(project, dataContext, Presentation())
        // A BGT update runs here on the calling thread with no read action, where the IDE runs it
        // on a background thread under a read action.
        if (action.getActionUpdateThread() == ActionUpdateThread.EDT) EventQueue.invokeAndWait { action.update(event) }
        else action.update(event)
        project.out.println("$id: ${event.presentation}")
        if (event.presentation.isEnabledAndVisible) EventQueue.invokeAndWait { action.actionPerformed(event) }
        return event.presentation
    }

    private fun Element.elements(tag: String): List<Element> =
        getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    @Suppress("UNCHECKED_CAST")
    private fun <T> create(className: String): T = Class.forName(className).getDeclaredConstructor().newInstance() as T
}

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: IdeStandIn <input file> <action id>...")
        exitProcess(2)
    }
    val ide = IdeStandIn(File(args[0]).readText(), System.out)
    args.drop(1).forEach(ide::perform)
    exitProcess(0)
}
