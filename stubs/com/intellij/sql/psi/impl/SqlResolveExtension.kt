// Stand-in for the IDE host's SQL support: the extension point that resolves names through other files.
package com.intellij.sql.psi.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.SqlReference
import com.intellij.sql.psi.SqlScopeProcessor

interface SqlResolveExtension {
    fun process(reference: SqlReference, processor: SqlScopeProcessor): Boolean

    fun getFilesToProcess(reference: SqlReference): List<SqlFile>

    companion object {
        val EP_NAME = ExtensionPointName.create<SqlResolveExtension>("com.intellij.sql.resolveExtension")
    }
}
