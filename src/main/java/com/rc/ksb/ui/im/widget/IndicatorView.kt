/*
 * Draws a horizontal row of equal-size round dots, one in the selected colour and the rest in the
 * normal colour, over this LinearLayout's own canvas. Colours, dot size (given in dp) and
 * alignment mode are read from XML attributes once, at construction. Setting currentIndicator
 * posts message 18 to the handler, whose only job is to call invalidate(). onDraw then works out
 * every dot's position from the current width and height, so positions follow any resize.
 */
package com.rc.ksb.ui.im.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.LinearLayout
import com.rc.ksb.R

/**
 * 封装的进度指示view
 */
class IndicatorView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Number of dots; with 0 or less onDraw draws nothing.
     */
    var indicatorCount = 0     //指示的个数

    var currentIndicator:Int = 0      //当前第几个被选中
          set(value) {
              field = value
              // 18: 通知重绘
              handler.sendEmptyMessage(18)
          }


    private var normalColor: Int = Color.rgb(0,0,0)

    private var selectedColor: Int = Color.rgb(0,0,0)

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the view.
     */
    private val handler = object: Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                18 -> {
                    invalidate()
                }
            }
        }
    }

    private var dotSize = 0
    private var layoutMode: Int = 0


    companion object {
        const val MODE_CENTER = 0       //居中
        const val MODE_START = 1         //左对齐
        const val MODE_END = 2        //右对齐
    }


    /**
     * Rounds to the nearest pixel, e.g. 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, which
     * becomes 14.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        val scale = context.applicationContext.resources.displayMetrics.density
        return ((dp * scale) + 0.5f).toInt()
    }

    init {
        // A LinearLayout skips onDraw unless told otherwise; the dots are drawn there.
        setWillNotDraw(false)
        if (attrs != null) {
            val typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorView)
            normalColor = typedArray.getColor(R.styleable.IndicatorView_indicatorNormalColor, Color.rgb(0,0,0))
            selectedColor = typedArray.getColor(R.styleable.IndicatorView_indicatorSelectedColor, Color.rgb(0,0,0))
            // The attribute is read as a plain integer in dp; when it is absent, dotSize stays 0
            // and the dots have no area.
            dotSize = dpToPx(context, typedArray.getInt(R.styleable.IndicatorView_indicatorSize, 0))
            layoutMode = typedArray.getInt(R.styleable.IndicatorView_indicatorMode, MODE_CENTER)

            typedArray.recycle()
        }
    }

    

    override fun onDraw(canvas: Canvas) {
        // Each dot is followed by a gap of the same width, except the last, so n dots need 2n - 1
        // slots: 3 dots of 10 px span 50 px.
        val totalWidth = dotSize * (indicatorCount * 2 - 1)


        val paint = Paint()
        paint.isAntiAlias = true

        if (indicatorCount > 0) {
            for (i in 0 until indicatorCount) {
                when (i) {
                    // If currentIndicator is outside 0 until indicatorCount, no dot gets the
                    // selected colour.
                    currentIndicator -> paint.color = selectedColor
                    else             -> paint.color = normalColor
                }


                // Example: width 200 and totalWidth 50 give 75, so dot i starts at 75 + 20·i when
                // dotSize is 10.
                val centeredStart = ( width - totalWidth ) / 2
                var startPos = when (layoutMode) {
                    MODE_CENTER -> {
                        centeredStart + (i * 2) * dotSize
                    }
                    MODE_START -> {
                        (i * 2) * dotSize
                    }
                    // Shifts the whole row right by the spare width, so the last dot's right edge
                    // meets the view's right edge.
                    MODE_END -> {
                        (width - totalWidth) + (i * 2) * dotSize
                    }
                    else -> centeredStart + (i * 2) * dotSize

                }



                // Integer division centres each dot vertically, rounding down by up to half a
                // pixel.
                val y = (height - dotSize) / 2
                val circle = RectF(startPos.toFloat(), y.toFloat(), (startPos + dotSize).toFloat(), (y + dotSize).toFloat())
                canvas.drawOval(circle, paint)
            }
        }

    }
}
