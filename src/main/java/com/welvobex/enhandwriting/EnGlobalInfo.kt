/*
 * Holds a single process-wide instance whose font CopybookActivity reads as its typeface.
 */
package com.welvobex.enhandwriting

import android.graphics.Typeface

class EnGlobalInfo private constructor() {
    var currentFont: Typeface? = null

    companion object {
        val instance: EnGlobalInfo = EnGlobalInfo()
    }
}
