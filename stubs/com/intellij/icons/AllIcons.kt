// Stand-in for the IDE host: its icons, each a named blank 16x16 icon.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    object Nodes {
        val DoneMark: Icon = NamedIcon("DoneMark")
        val ErrorMark: Icon = NamedIcon("ErrorMark")
    }

    object General {
        val Error: Icon = NamedIcon("Error")
    }

    private class NamedIcon(private val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = name
    }
}
