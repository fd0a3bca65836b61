// Stand-in for the IDE host: small utility types.
package com.intellij.openapi.util

import javax.swing.Icon
import javax.swing.ImageIcon

/**
 * Unlike the IDE's TextRange, this accepts a start past the end.
 */
data class TextRange(val startOffset: Int, val endOffset: Int)

class Key<T>(val name: String)

@Target(AnnotationTarget.TYPE, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class NlsSafe

object IconLoader {
    /** Loads an image from the class's resources; a missing resource is an error. */
    fun getIcon(path: String, aClass: Class<*>): Icon = ImageIcon(aClass.getResource(path) ?: error("No icon $path"), path)
}
