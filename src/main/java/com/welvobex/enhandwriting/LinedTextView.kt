/*
 * A TextView that draws the same four-line guide and cuts its text down to what fits. The guide
 * color is a fixed RGB whose alpha comes from the "gride_alpha" percentage preference. After every
 * layout, resize trims the text at the end of the line that sits one line height above the bottom
 * of the padded area. onDraw limits the line count to height / lineHeight, draws the guides across
 * the full width, and then draws each layout line itself with the TextView paint instead of
 * calling super.onDraw.
 */
package com.welvobex.enhandwriting

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceManager

class LinedTextView constructor (context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val mRect: Rect
    private val mPaint: Paint
    private val dPaint: Paint

    init {
        mRect = Rect()
        mPaint = Paint()
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference is a percentage, defaulting to 100; for example, 50 gives 127.5, which
        // toInt turns into 127.
        val alpha = (255 * (sharedPref.getInt("gride_alpha", 100)/100f))
        mPaint.setColor(Color.argb(alpha.toInt(), 0, 88, 245))
        dPaint = Paint()
        dPaint.setStyle(Paint.Style.FILL_AND_STROKE)
        dPaint.setColor(Color.argb(alpha.toInt(), 0, 88, 245))
        dPaint.pathEffect = DashPathEffect(floatArrayOf(1.0f, 2.0f), 1.0f)
    }

    fun getLineNum(): Int {
        val scroll_h = height - paddingTop - paddingBottom
        // Finds the line at the y one line height above the bottom of the content area; for
        // example, a content height of 500 and lineHeight 50 look up y 450.
        return layout.getLineForVertical(scroll_h - lineHeight)
    }


    fun getCharNum(): Int {
        // The character offset just past the end of the line found by getLineNum.
        return layout.getLineEnd(getLineNum())
    }


    override fun onDraw(canvas: Canvas) {
        val height = height
        val lineHeight = lineHeight
        // If there are more text lines than rows, the line count is fixed to the number of rows.
        if (lineCount > height / lineHeight) {
            this.setLines(height / lineHeight)
        }
        val rect = mRect
        val paint = this.mPaint
        var baseline = getLineBounds(0, rect)
        for (i in 0 until height / lineHeight) {
            // Starting at x 0 and adding paddingRight to rect.right makes the guides also cover
            // the padding.
            canvas.drawLine(0.0f, (baseline+1 - lineHeight/4).toFloat(), rect.right.toFloat() + paddingRight, (baseline+1 - lineHeight/4).toFloat(), dPaint)
            canvas.drawLine(0f, (baseline+1 - lineHeight/2).toFloat(), rect.right.toFloat() + paddingRight, (baseline+1 - lineHeight/2).toFloat(), paint)
            canvas.drawLine(0f, (baseline+1).toFloat(), rect.right.toFloat() + paddingRight, (baseline+1).toFloat(), dPaint)
            canvas.drawLine(0f, (baseline+1 + lineHeight/4).toFloat(), rect.right.toFloat() + paddingRight, (baseline+1 + lineHeight/4).toFloat(), paint)

            baseline += lineHeight
        }

        val layout = this.layout
        if (layout != null) {

            // Since super.onDraw is never called, this loop is what paints the text, offset by the
            // total padding.
            for (i in 0 until layout.lineCount) {
                val start = layout.getLineStart(i)
                val end = layout.getLineEnd(i)

                val subStr = text.subSequence(start, end).toString()

                // 각 행의 기준선 계산
                val baseline = layout.getLineBaseline(i)

                // 각 행의 텍스트 렌더링
                this.paint.color = currentTextColor// TextView 의 paint 사용
                canvas.drawText(subStr, totalPaddingLeft.toFloat(), baseline + totalPaddingTop.toFloat(), this.paint)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Trims the text after every layout; the setText inside resize can trigger another layout
        // pass on the shorter text.
        resize()
    }

    fun resize(): Int {
        val text = text

        // Runs only after super.onLayout, so layout is available for getCharNum.
        val subSq = text.subSequence(0, getCharNum())
        setText(subSq)

        // Returns how many characters were dropped; for example, 120 cut to 90 gives 30.
        return text.length - subSq.length
    }

}
