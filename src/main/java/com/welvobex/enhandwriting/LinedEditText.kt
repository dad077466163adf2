/*
 * An EditText that draws a four-line handwriting guide under each text line and then lets the base
 * class draw the text on top. For each row it takes the baseline from getLineBounds and adds
 * dashed lines at the baseline and a quarter line height above it, and solid lines at half a line
 * height above and a quarter below. Rows continue past the visible height when the text has more
 * lines.
 */
package com.welvobex.enhandwriting

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect

import androidx.appcompat.widget.AppCompatEditText

class LinedEditText constructor(context: Context) : AppCompatEditText(context) {

    private val mRect: Rect = Rect()
    private val mPaint: Paint = Paint()
    private val dPaint: Paint
    private val mTextPaint: Paint

    init {
        mPaint.style = Paint.Style.FILL_AND_STROKE
        mPaint.color = Color.BLUE
        dPaint = Paint()
        dPaint.style = Paint.Style.FILL_AND_STROKE
        dPaint.color = Color.BLUE
        // Intervals of 1 on and 2 off give a dotted stroke.
        dPaint.pathEffect = DashPathEffect(floatArrayOf(1.0f, 2.0f), 1.0f)
        mTextPaint = Paint()
        mTextPaint.isAntiAlias = true
        mTextPaint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val height = height
        val lineHeight = lineHeight
        // Counts the rows that fit the height using integer division; for example, height 600 and
        // lineHeight 48 give 12.
        var count = height / lineHeight
        if (lineCount > count) {
            count = lineCount// draw guide lines for every text line, even beyond the visible height
        }
        val rect = mRect
        val paint = mPaint

        // Returns the first line's baseline and fills rect, whose left and right edges bound every
        // guide line.
        var baseline = getLineBounds(0, rect)
        for (i in 0 until count) {
            // With baseline 100 and lineHeight 48, the four lines fall at y 89, 77, 101 and 113.
            canvas.drawLine(rect.left.toFloat(), (baseline+1 - lineHeight/4).toFloat(), rect.right.toFloat(), (baseline+1 - lineHeight/4).toFloat(), dPaint)
            canvas.drawLine(rect.left.toFloat(), (baseline+1 - lineHeight/2).toFloat(), rect.right.toFloat(), (baseline+1 - lineHeight/2).toFloat(), paint)
            canvas.drawLine(rect.left.toFloat(), (baseline+1).toFloat(), rect.right.toFloat(), (baseline+1).toFloat(), dPaint)
            canvas.drawLine(rect.left.toFloat(), (baseline+1 + lineHeight/4).toFloat(), rect.right.toFloat(), (baseline+1 + lineHeight/4).toFloat(), paint)

            baseline += lineHeight
        }

        // Called last so the text is painted over the guides.
        super.onDraw(canvas)
    }
}
