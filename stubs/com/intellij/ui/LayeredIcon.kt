// Stand-in for the IDE host: icons laid over each other, and text attributes.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class LayeredIcon(private vararg val layers: Icon) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = layers.forEach { it.paintIcon(c, g, x, y) }
    override fun getIconWidth() = layers.maxOf { it.iconWidth }
    override fun getIconHeight() = layers.maxOf { it.iconHeight }
    override fun toString() = layers.joinToString("+")

    companion object {
        fun layeredIcon(icons: Array<Icon>): Icon = LayeredIcon(*icons)
    }
}

data class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        val REGULAR_ATTRIBUTES = SimpleTextAttributes(0, null)
        val GRAYED_SMALL_ATTRIBUTES = SimpleTextAttributes(8, Color.GRAY)
    }
}
