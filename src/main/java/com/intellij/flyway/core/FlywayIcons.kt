/*
 * Holds the plug-in's Flyway icon, loaded once from a classpath resource.
 */
package com.intellij.flyway.core

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object FlywayIcons {
    @JvmField
    val Flyway: Icon = IconLoader.getIcon("/icons/flyway.png", FlywayIcons::class.java)
}
