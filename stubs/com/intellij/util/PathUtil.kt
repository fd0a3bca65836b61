// Stand-in for the IDE host.
package com.intellij.util

object PathUtil {
    fun toSystemIndependentName(path: String) = path.replace('\\', '/')
}
