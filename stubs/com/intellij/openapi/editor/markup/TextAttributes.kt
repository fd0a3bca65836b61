// Stand-in for the IDE host: editor markup.
package com.intellij.openapi.editor.markup

import java.awt.Color

class TextAttributes {
    var foregroundColor: Color? = null
}

abstract class GutterIconRenderer {
    enum class Alignment { RIGHT }
}
