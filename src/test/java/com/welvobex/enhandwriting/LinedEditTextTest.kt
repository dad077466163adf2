/*
 * Draws a LinedEditText holding three short lines into a 300 by 200 bitmap, then checks that four
 * blue guide rules appear around each text line's baseline.
 */
package com.welvobex.enhandwriting

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinedEditTextTest {
    @Test
    fun rulesFourGuideLinesUnderEachTextLine() {
        val editor = LinedEditText(RuntimeEnvironment.getApplication())
        editor.setText("one\ntwo\nthree")
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        editor.measure(exactly(300), exactly(200))
        editor.layout(0, 0, 300, 200)
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        editor.draw(Canvas(bitmap))

        val lineHeight = editor.lineHeight
        // getLineBounds returns the first line's baseline, and each later baseline lies one
        // lineHeight further down.
        val first = editor.getLineBounds(0, Rect()) + 1
        for (line in 0 until editor.lineCount) {
            val baseline = first + line * lineHeight
            for (rule in listOf(baseline - lineHeight / 4, baseline - lineHeight / 2, baseline, baseline + lineHeight / 4)) {
                // A hairline on a row boundary shades the row above it and the row itself.
                val rows = (rule - 1..rule).flatMap { y -> (0 until 300).map { x -> bitmap.getPixel(x, y) } }
                // Forcing alpha to opaque leaves only the colour channels to compare, so a partly
                // covered pixel still counts if its colour is pure blue.
                assertTrue("line $line, rule at $rule", rows.any { Color.alpha(it) > 0 && it or -0x1000000 == Color.BLUE })
            }
        }
    }
}
