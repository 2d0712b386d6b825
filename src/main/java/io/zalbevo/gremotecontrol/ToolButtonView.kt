/*
 * Draws a blue rounded button with a white speed bar along the top and a ten-tooth blade, filled
 * when `speed` is above 0 and outlined otherwise. Touch handling records the down x, then treats
 * horizontal movement past 12dp as a drag. A drag fires `onDragStart` once, then `onDrag` on each
 * move, then `onDragEnd` on up or cancel. Without a drag, an up fires `onTap`.
 */
package io.zalbevo.gremotecontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Blade-tool button with a speed bar along its top edge. A press without
 * horizontal movement fires [onTap]; dragging sideways fires [onDragStart],
 * then [onDrag] with the offset as a fraction of the width, then [onDragEnd].
 */
class ToolButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Sets the bar width as `w*speed` and chooses filled or outlined blade; it is not clamped.
     */
    var speed: Float = 0f
        set(value) { field = value; invalidate() }

    var onDrag: ((Float) -> Unit)? = null
    var onTap: (() -> Unit)? = null
    var onDragStart: (() -> Unit)? = null
    var onDragEnd: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(36, 87, 158) }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * The stroke width only shows when the style is STROKE, which is when speed is 0.
     */
    private val blade = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = 2f * density }
    private val clip = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        clip.reset(); clip.addRoundRect(RectF(0f, 0f, w, h), 12f * density, 12f * density, Path.Direction.CW)
        canvas.save(); canvas.clipPath(clip)
        canvas.drawPath(clip, bg)
        // Drawn inside the rounded clip, so the 6dp bar follows the top corners.
        if (speed > 0f) canvas.drawRect(0f, 0f, w * speed, 6f * density, bar)
        canvas.restore()

        // The hub sits 2dp below the view's centre, with a radius of 30% of the height.
        val cx = w / 2f; val cy = h / 2f + 2f * density
        val r = h * 0.30f
        blade.style = if (speed > 0f) Paint.Style.FILL else Paint.Style.STROKE
        canvas.drawCircle(cx, cy, r, blade)
        // ten blade teeth around the hub
        for (i in 0 until 10) {
            // Teeth are 36° apart. Each has base points on the hub at ±0.14 rad around its angle
            // and a tip 4dp outside the hub.
            val a = Math.PI * 2.0 * i / 10.0
            val p = Path()
            val inner = 0.14
            p.moveTo(cx + r * Math.cos(a - inner).toFloat(), cy + r * Math.sin(a - inner).toFloat())
            p.lineTo(cx + (r + 4f * density) * Math.cos(a).toFloat(), cy + (r + 4f * density) * Math.sin(a).toFloat())
            p.lineTo(cx + r * Math.cos(a + inner).toFloat(), cy + r * Math.sin(a + inner).toFloat())
            p.close()
            canvas.drawPath(p, blade)
        }
    }

    /**
     * Per-gesture state that is reset on each down.
     */
    private var downX = 0f
    private var dragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; dragging = false
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Only horizontal distance counts. At density 2, the threshold is 24px, so the
                // first `onDrag` already reports at least 24px/width.
                if (!dragging && abs(event.x - downX) > 12f * density) {
                    dragging = true; onDragStart?.invoke()
                }
                // The offset is from the down point and can be negative or go past ±1. A 50px move
                // right on a 200px button gives 0.25.
                if (dragging) onDrag?.invoke((event.x - downX) / width)
            }
            // Fires a tap on any up that never crossed the threshold, wherever the finger lifted.
            MotionEvent.ACTION_UP -> if (dragging) onDragEnd?.invoke() else onTap?.invoke()
            // A cancelled gesture ends a drag but never counts as a tap.
            MotionEvent.ACTION_CANCEL -> if (dragging) onDragEnd?.invoke()
        }
        return true
    }
}
