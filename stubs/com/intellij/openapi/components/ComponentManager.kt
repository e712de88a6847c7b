// Stand-in for the host IDE's platform API: the service container of the application and of a project.
package com.intellij.openapi.components

open class ComponentManager {
    val services = HashMap<Class<*>, Any>()

    fun <T> getService(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)
}
