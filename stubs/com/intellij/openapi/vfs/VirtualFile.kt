// Stand-in for the IDE host: a virtual file is a real file of the local file system.
package com.intellij.openapi.vfs

import com.intellij.util.PathUtil
import java.nio.file.Files
import java.nio.file.Path

/**
 * Two objects for one path are equal here as values, while the IDE keeps one VirtualFile instance
 * per file.
 */
data class VirtualFile(private val nioPath: Path) {
    val path: String get() = PathUtil.toSystemIndependentName(nioPath.toString())
    val name: String get() = nioPath.fileName.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    val parent: VirtualFile? get() = nioPath.parent?.let(::VirtualFile)
    val children: List<VirtualFile> get() = Files.list(nioPath).use { paths -> paths.sorted().map(::VirtualFile).toList() }

    fun findFileByRelativePath(relativePath: String): VirtualFile? =
        nioPath.resolve(relativePath.trimStart('/')).normalize().takeIf { Files.exists(it) }?.let(::VirtualFile)

    fun toNioPath(): Path = nioPath

    override fun toString() = path
}

class VirtualFileManager {
    /** Only absolute file URLs are found. */
    fun findFileByUrl(url: String): VirtualFile? =
        Path.of(url.removePrefix("file://")).takeIf { it.isAbsolute && Files.exists(it) }?.let { VirtualFile(it.normalize()) }

    companion object {
        private val instance = VirtualFileManager()

        fun getInstance() = instance
    }
}

object VfsUtilCore {
    fun pathToUrl(path: String) = "file://$path"

    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
        file.toNioPath().startsWith(ancestor.toNioPath()) && !(strict && ancestor == file)
}
