// Stand-in for org.jetbrains.annotations (the maker's library).
package org.jetbrains.annotations

class ApiStatus {
    annotation class Internal
}
