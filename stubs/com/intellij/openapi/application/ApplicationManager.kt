// Stand-in for the IDE host: the application, which loads each plug-in through its META-INF/plugin.xml alone.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.w3c.dom.Element
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory

object ApplicationManager {
    private val instance by lazy { Application() }

    fun getApplication(): Application = instance
}

/** An extension: its attributes in plugin.xml, and its instance, made on first use. */
class ExtensionBean(val attributes: Map<String, String>, create: () -> Any) {
    val instance: Any by lazy(create)
}

class Application {
    var isUnitTestMode = false
    private val extensions = HashMap<String, MutableList<ExtensionBean>>()
    private val projectListeners = ArrayList<Pair<String, String>>()

    init {
        val roots = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
            url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        }
        val points = roots.flatMap { root ->
            val id = root.children("id").single().textContent.trim()
            root.children("extensionPoints").flatMap { it.children("extensionPoint") }
                .map { "$id.${it.getAttribute("name")}" to it.getAttribute("interface") }
        }.toMap()
        for (group in roots.flatMap { it.children("extensions") }) {
            for (element in group.children(null)) {
                val name = "${group.getAttribute("defaultExtensionNs")}.${element.tagName}"
                val attributes = (0 until element.attributes.length).map { element.attributes.item(it) }.associate { it.nodeName to it.nodeValue }
                // The order attribute is not applied in this stub, so extensions keep the order of
                // files and tags, unlike IntelliJ, which sorts them by it.
                extensions(name) += ExtensionBean(attributes) {
                    val instance = newInstance(attributes["implementation"] ?: attributes.getValue("implementationClass"), null)
                    points[name]?.let { Class.forName(it).cast(instance) } ?: instance
                }
            }
        }
        roots.flatMap { it.children("projectListeners") }.flatMap { it.children("listener") }
            .forEach { projectListeners += it.getAttribute("topic") to it.getAttribute("class") }
    }

    fun extensions(name: String): MutableList<ExtensionBean> = synchronized(extensions) { extensions.getOrPut(name) { CopyOnWriteArrayList() } }

    fun projectListeners(topic: Class<*>): List<String> = projectListeners.filter { it.first == topic.name }.map { it.second }

    /** Creates a plug-in class with the constructor it has: no arguments, Project, or Project and CoroutineScope. */
    fun newInstance(className: String, project: Project?): Any {
        val constructor = Class.forName(className).declaredConstructors.first { constructor ->
            constructor.parameterTypes.all { it == Project::class.java || it == CoroutineScope::class.java }
        }
        constructor.isAccessible = true
        return constructor.newInstance(*constructor.parameterTypes.map { if (it == Project::class.java) project else project!!.coroutineScope }.toTypedArray())
    }

    private fun Element.children(tag: String?): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
