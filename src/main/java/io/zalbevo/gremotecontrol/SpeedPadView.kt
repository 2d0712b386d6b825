/*
 * Draws a rounded dark pad with a translucent blue fill whose width is `fraction` of the pad. The
 * fill is anchored left, or right when `reverse` is set. A white arrow marker sits at the fill's
 * leading edge and is mirrored in reverse. Touches convert the finger's x into a fraction measured
 * from the anchor and pass it to `onFraction`. The touch handler never sets `fraction` itself, so
 * the fill moves only when the owner assigns it.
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

/**
 * Draggable speed pad. Fill grows from the anchored edge (left for forward,
 * right for reverse) and carries an arrow marker at its end. Pressing or
 * dragging reports the touched fraction through [onFraction].
 */
class SpeedPadView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** 0..1 displayed fill. */
    var fraction: Float = 0f
        set(value) { field = value; invalidate() }

    /** Anchor end: false = left (forward), true = right (reverse). */
    var reverse: Boolean = false
        set(value) { field = value; invalidate() }

    /**
     * Called on every down and move with a value in 0..1, already flipped for reverse, but not
     * called on up.
     */
    var onFraction: ((Float) -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(46, 46, 46) }
    /**
     * Alpha 115 of 255 makes the fill about 45% opaque over the background.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(115, 10, 132, 255) }
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Reused each draw and rebuilt from the current size, then used both for the background and as
     * the clip for the fill.
     */
    private val clip = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        clip.reset(); clip.addRoundRect(RectF(0f, 0f, w, h), 10f * density, 10f * density, Path.Direction.CW)
        canvas.drawPath(clip, bg)

        val dot = 16f * density
        // `fraction` is not clamped here; a fill past the pad is cut off by the clip.
        val fillW = fraction * w
        canvas.save(); canvas.clipPath(clip)
        if (reverse) canvas.drawRect(w - fillW, 0f, w, h, fill)
        else canvas.drawRect(0f, 0f, fillW, h, fill)
        canvas.restore()

        // arrow marker pinned to the fill's leading edge
        val size = h * 0.75f
        // The marker is `dot` wide, so its left edge is capped to keep it inside. With w=300px and
        // dot=32px, a forward fraction of 1 puts it at 268. In reverse at fraction 0, it is also
        // at 268, at the right edge.
        val leading = if (reverse) (w - dot - fillW).coerceAtLeast(0f) else fillW.coerceAtMost(w - dot)
        val top = (h - size) / 2f
        val bodyW = 3f * density; val headL = 9f * density
        canvas.save()
        canvas.translate(leading, top)
        // Mirrors the marker inside its own dot-wide box, so the arrow points left without
        // shifting the box.
        if (reverse) canvas.scale(-1f, 1f, dot / 2f, 0f)
        canvas.drawRoundRect(RectF(0f, 0f, bodyW, size), 1.5f * density, 1.5f * density, marker)
        val head = Path()
        // The head starts 1dp past the bar, spans 9dp above and below the middle, and has its tip
        // at 16dp.
        head.moveTo(bodyW + density, size / 2f - headL)
        head.lineTo(bodyW + density, size / 2f + headL)
        head.lineTo(dot, size / 2f)
        head.close()
        canvas.drawPath(head, marker)
        canvas.restore()
    }

    /**
     * Returns false when disabled so the touch goes elsewhere. Otherwise it claims the whole
     * gesture and stops parents from intercepting the drag. For example, x=75 on a 300px pad gives
     * 0.25, which becomes 0.75 in reverse.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent.requestDisallowInterceptTouchEvent(true)
                var f = (event.x / width).coerceIn(0f, 1f)
                if (reverse) f = 1f - f
                onFraction?.invoke(f)
                return true
            }
            MotionEvent.ACTION_UP -> return true
        }
        return true
    }
}
