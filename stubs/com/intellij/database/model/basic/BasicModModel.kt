// Stand-in for the IDE host's database support: a data source's model tells its listeners when the host sees it change.
package com.intellij.database.model.basic

import java.util.concurrent.CopyOnWriteArrayList

interface BasicElement

interface BasicModelListener {
    fun modified(created: MutableSet<out BasicElement>?, modified: MutableSet<out BasicElement>?, removed: MutableSet<out BasicElement>?)
}

class BasicModModel {
    private val listeners = CopyOnWriteArrayList<BasicModelListener>()

    fun addListener(listener: BasicModelListener) {
        listeners += listener
    }

    fun fireModified(modified: MutableSet<out BasicElement>) = listeners.forEach { it.modified(null, modified, null) }
}
