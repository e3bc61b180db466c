/*
 * Draws a circle filled with a top-to-bottom gradient made from up to three XML color attributes,
 * with optional centered text on top. The constructors fill an inner Attrs holder. Each layout
 * pass then rebuilds the paints, a view-sized bitmap and the shader from that holder, and onDraw
 * paints the circle, the bitmap and the text with them. Setters on Attrs call the outer view's
 * invalidate, so changes made through them redraw the view.
 */
package com.velvitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.velvitor.ui.R

class MyCircleImage : View {

    var fontPaint: Paint? = null
    var bgdPaint: Paint? = null
    var bitmap: Bitmap? = null
    /**
     * Rebuilt in init from attrs.arrColors and the current height; it is null when no colors were
     * read, so the plain paint color shows.
     */
    var mShader: Shader? = null

    /**
     * Every constructor sets this before any layout or draw, so the later uses with !! rely on it
     * being non-null.
     */
    var attrs: Attrs? = null
        private set

    constructor(context: Context) : super(context) {
        attrs = Attrs()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        provideAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        provideAttrs(attrs)
    }

    /**
     * Reads the styleable attributes once per inflation. With the context-only constructor this
     * never runs and attrs holds no colors or text.
     */
    private fun provideAttrs(attrSet: AttributeSet) {
        val array = context.obtainStyledAttributes(attrSet, R.styleable.MyCircleImage)
        attrs = Attrs()

        // The three color attributes are tried in order, and a value read back as -1 counts as
        // unset, so colors keeps only the given ones; for example, color1 and color3 give a list
        // of two.
        for (at in attrs!!.attrColors) {
            val value = array.getColor(at, -1)
            if (value != -1) {
                attrs!!.colors.add(value)
            }
        }
        attrs!!.arrColors = IntArray(attrs!!.colors.size)
        for (i in 0..attrs!!.colors.size - 1) {
            attrs?.arrColors?.set(i, attrs!!.colors[i])
        }

        attrs!!.text = array.getString(R.styleable.MyCircleImage_ci_text)
        attrs!!.textColor = array.getColor(R.styleable.MyCircleImage_ci_textColor, Color.parseColor("#FFFFFF"))

        // default text size: 14sp
        val defaultTextSizeSp = 14
        val defaultTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultTextSizeSp.toFloat(), resources.displayMetrics).toInt()
        // getDimension already returns pixels, so the 14sp default is converted through the
        // display metrics to match.
        attrs!!.textSize = array.getDimension(R.styleable.MyCircleImage_ci_textSize, defaultTextSizePx.toFloat())

        array.recycle()
    }

    private fun init() {
        bgdPaint = Paint()
        fontPaint = Paint()

        // createBitmap rejects a zero size, so before the view has a size a 1x1 bitmap is made.
        bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ALPHA_8)
        // The gradient runs from top to bottom over the view height, spreading the colors evenly.
        // LinearGradient needs at least two colors: a single color fills evenly, and with none the
        // plain paint color stays.
        val colors = attrs!!.arrColors ?: IntArray(0)
        mShader = when (colors.size) {
            0 -> null
            1 -> LinearGradient(0f, 0f, 0f, height.toFloat(), colors[0], colors[0], Shader.TileMode.CLAMP)
            else -> LinearGradient(0f, 0f, 0f, height.toFloat(), colors, null, Shader.TileMode.CLAMP)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs on each layout pass, so the bitmap size and the gradient end point follow the new
        // height; onDraw reads what init builds here.
        init()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width
        val h = height

        bgdPaint?.color = Color.BLUE
        bgdPaint?.shader = mShader
        // The circle is centered and fits the shorter side using integer halves, so a 101x80 view
        // gives center (50, 40) and radius 40.
        canvas.drawCircle((w / 2).toFloat(), (h / 2).toFloat(), (Math.min(w, h) / 2).toFloat(), bgdPaint)
        canvas.drawBitmap(bitmap, 0f, 0f, bgdPaint)

        if (attrs!!.text != null && attrs!!.text!!.isNotEmpty()) {
            fontPaint?.textSize = attrs!!.textSize
            fontPaint?.color = attrs!!.textColor
            fontPaint?.typeface = ResourcesCompat.getFont(context, R.font.roboto_light)

            // The text is centered horizontally by its measured width, and its baseline sits a
            // third of the text size below the middle; for example, h=100 and size 42 give y=64.
            val xPos = (w.toFloat() - fontPaint!!.measureText(attrs?.text)) / 2
            canvas.drawText(attrs!!.text!!, xPos, h / 2 + attrs!!.textSize / 3, fontPaint)
        }
    }

    /**
     * Forces a redraw after changes that do not invalidate on their own, such as assigning
     * textSize as a Float.
     */
    fun update() {
        invalidate()
    }


    inner class Attrs {
        internal var colors = ArrayList<Int>()
        var arrColors: IntArray? = null
        internal var attrColors = intArrayOf(R.styleable.MyCircleImage_color1, R.styleable.MyCircleImage_color2, R.styleable.MyCircleImage_color3)

        var width = 0
        var height = 0

        var text: String? = null
            set(text) {
                field = text
                invalidate()
            }

        var textColor: Int = 0
            set(textColor) {
                field = textColor
                invalidate()
            }

        var textSize: Float = 0f

        /**
         * This integer overload also requests a redraw, which a plain Float assignment to textSize
         * does not.
         */
        fun setTextSize(textSize: Int) {
            this.textSize = textSize.toFloat()
            invalidate()
        }
    }
}
