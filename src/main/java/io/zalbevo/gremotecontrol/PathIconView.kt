/*
 * Draws a chosen path icon on a rounded blue tile, so a caller sets `icon` to one of the companion
 * constants and the view redraws itself. `onDraw` paints the tile in pixels, then centres a square
 * canvas scaled so one unit is 1/56 of its side. Each icon is drawn on that 56-unit grid by its
 * own helper, which builds strokes with `arc` and arrowheads with `triangle`. The three paints are
 * shared by every draw, and `onDraw` resets the stroke width on each pass.
 */
package io.zalbevo.gremotecontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws one of the path icons (compass, U-turns, zamboni, surveys) in white
 * on a rounded blue tile.
 */
class PathIconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * An unknown value matches no branch in `onDraw`, so only the blank tile is drawn.
     */
    var icon: Int = COMPASS
        set(value) { field = value; invalidate() }

    /**
     * Used only for the tile's 12dp corner radius; everything inside is measured in grid units.
     */
    private val density = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(36, 87, 158) }
    /**
     * The stroke width is set in grid units in `onDraw`, so the line thickens with the view size.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val solid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // rounded tile
        canvas.drawRoundRect(RectF(0f, 0f, w, h), 12f * density, 12f * density, fillPaint)

        // Fits the grid into the shorter side and centres it. For a 200x100 view, size is 100,
        // unit is about 1.79 and the grid is shifted 50px right.
        val size = minOf(w, h)
        val unit = size / 56f
        canvas.save()
        canvas.translate((w - size) / 2f, (h - size) / 2f) // icon authored on 56x56 grid
        canvas.scale(unit, unit)
        // Stroke width is in grid units because the scale applies to it. At unit 2, the line is
        // 5px wide.
        line.strokeWidth = 2.5f

        when (icon) {
            COMPASS -> drawCompass(canvas)
            UTURN_LEFT -> drawUTurn(canvas, true)
            UTURN_RIGHT -> drawUTurn(canvas, false)
            ZAMBONI -> drawZamboni(canvas)
            SURVEY_LEFT -> drawSurvey(canvas, true)
            SURVEY_RIGHT -> drawSurvey(canvas, false)
        }
        // Undoes the translate and scale so later drawing in this view uses plain pixels.
        canvas.restore()
    }

    /**
     * Readable values for the `clockWise` argument of `arc`.
     */
    private val ccw = false; private val cw = true

    /**
     * Appends a circular arc from angle a to b, in radians from the +x axis. It makes the sweep's
     * sign match the direction, and a positive sweep is clockwise on screen. For example, a=0,
     * b=π, counterclockwise gives 180°, which becomes -180° and passes through the top. `arcTo`
     * joins the current point to the arc start with a straight line, so callers start each arc
     * exactly where the stroke already is.
     */
    private fun arc(path: Path, cx: Float, cy: Float, r: Float, a: Double, b: Double, clockWise: Boolean) {
        var sweep = Math.toDegrees(b - a)
        if (clockWise) { while (sweep < 0) sweep += 360.0 } else { while (sweep > 0) sweep -= 360.0 }
        path.arcTo(RectF(cx - r, cy - r, cx + r, cy + r), Math.toDegrees(a).toFloat(), sweep.toFloat())
    }

    /**
     * Fills the closed triangle with `solid`. The helpers use it for arrowheads.
     */
    private fun triangle(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        val p = Path(); p.moveTo(x1, y1); p.lineTo(x2, y2); p.lineTo(x3, y3); p.close()
        canvas.drawPath(p, solid)
    }

    /**
     * Four narrow triangles run from the centre outward. Each has its tip at `tipR` along the
     * direction and a base 5.5 units either side of the centre, perpendicular to that direction.
     * Only the up point is filled; the others are outlined.
     */
    private fun drawCompass(canvas: Canvas) {
        val cx = 56f / 2f; val cy = 56f / 2f
        // Up and down reach 23.52 units, left and right reach 18.48.
        val tipR = floatArrayOf(42f * 0.56f, 42f * 0.44f, 42f * 0.56f, 42f * 0.44f)
        val filled = booleanArrayOf(true, false, false, false)
        val half = 5.5f
        for (i in 0 until 4) {
            val a = Math.PI * i / 2 - Math.PI / 2 // 0=up,1=right,2=down,3=left
            val tipx = cx + tipR[i] * Math.cos(a).toFloat()
            val tipy = cy + tipR[i] * Math.sin(a).toFloat()
            val l = a + Math.PI / 2; val rr = a - Math.PI / 2
            val lx = cx + half * Math.cos(l).toFloat(); val ly = cy + half * Math.sin(l).toFloat()
            val rx = cx + half * Math.cos(rr).toFloat(); val ry = cy + half * Math.sin(rr).toFloat()
            val p = Path(); p.moveTo(tipx, tipy); p.lineTo(lx, ly); p.lineTo(rx, ry); p.close()
            canvas.drawPath(p, if (filled[i]) solid else line)
        }
        // The hub dot covers where the four bases meet.
        canvas.drawCircle(cx, cy, 3f, solid)
    }

    /**
     * Draws a stem up one side, a half circle of radius 11.2 over the top at y 19.6, and a stem
     * down the other side to y 36.4. A filled arrowhead points down, with its tip at y 47.04. The
     * stems at 16.8 and 39.2 are exactly cx±r, so the arc joins them with no extra segment.
     */
    private fun drawUTurn(canvas: Canvas, isLeft: Boolean) {
        val cx = 56f / 2f; val r = 22.4f / 2f
        val top = 19.6f; val bottom = 47.04f; val tipY = 36.4f
        val p = Path()
        if (isLeft) {
            p.moveTo(39.2f, bottom); p.lineTo(39.2f, top)
            arc(p, cx, top, r, 0.0, Math.PI, ccw)
            p.lineTo(16.8f, tipY); canvas.drawPath(p, line)
            triangle(canvas, 16.8f, bottom, 10.08f, tipY, 23.52f, tipY)
        } else {
            p.moveTo(16.8f, bottom); p.lineTo(16.8f, top)
            arc(p, cx, top, r, Math.PI, 0.0, cw)
            p.lineTo(39.2f, tipY); canvas.drawPath(p, line)
            triangle(canvas, 39.2f, bottom, 32.48f, tipY, 45.92f, tipY)
        }
    }

    /**
     * Draws a closed track with straight sides at x 39.2 and 16.8, which are cx±11.2. The bottom
     * half circle is centred at y 40.32 and the top one at y 15.68, and both sweep clockwise.
     */
    private fun drawZamboni(canvas: Canvas) {
        val cx = 56f / 2f; val r = 56f * 0.20f
        val top = 15.68f; val bottom = 40.32f
        val rightX = cx + r; val leftX = cx - r
        val p = Path(); p.moveTo(rightX, top)
        p.lineTo(rightX, bottom); arc(p, cx, bottom, r, 0.0, Math.PI, cw)
        p.lineTo(leftX, top); arc(p, cx, top, r, Math.PI, 0.0, cw)
        p.close(); canvas.drawPath(p, line)
        val h = 8f
        // The topmost point of the upper arc is 15.68-11.2, or 4.48. The arrowhead sits there with
        // its base at x=cx, spanning y 0 to 8.96, and its tip 6.16 units right, pointing clockwise
        // along the track.
        val ay = top - r
        triangle(canvas, cx + h * 0.77f, ay, cx, ay - h * 0.56f, cx, ay + h * 0.56f)
    }

    /**
     * Draws a serpentine with three stems 15.68 apart, which is twice r=7.84. This makes each arc
     * end exactly on the next stem. The left variant starts at the right stem, goes over the top,
     * down the middle and under the bottom, then up the left stem. The right variant mirrors it.
     */
    private fun drawSurvey(canvas: Canvas, left: Boolean) {
        val r = 7.84f; val top = 10.08f; val bottom = 45.92f
        val x1 = 12.32f; val xm = 28f; val x2 = 43.68f
        val p = Path()
        // The x of the final stem, where the arrowhead goes.
        val endX: Float
        if (left) {
            p.moveTo(x2, bottom); p.lineTo(x2, top)
            arc(p, x2 - r, top, r, 0.0, Math.PI, ccw)
            p.lineTo(xm, bottom); arc(p, xm - r, bottom, r, 0.0, Math.PI, cw)
            p.lineTo(x1, 20.16f)
            endX = x1
        } else {
            p.moveTo(x1, bottom); p.lineTo(x1, top)
            arc(p, x1 + r, top, r, Math.PI, 0.0, cw)
            p.lineTo(xm, bottom); arc(p, xm + r, bottom, r, Math.PI, 0.0, ccw)
            p.lineTo(x2, 20.16f)
            endX = x2
        }
        canvas.drawPath(p, line)
        // Points up, with its tip at y 10.08 and its base at 19.04, just above where the stroke
        // ends at 20.16.
        triangle(canvas, endX, top, endX - 5.6f, 19.04f, endX + 5.6f, 19.04f)
    }

    companion object {
        const val COMPASS = 0
        const val UTURN_LEFT = 1
        const val UTURN_RIGHT = 2
        const val ZAMBONI = 3
        const val SURVEY_LEFT = 4
        const val SURVEY_RIGHT = 5

        /**
         * In the same order as the constants 0..5, so `NAMES[icon]` is the label of a valid icon.
         */
        val NAMES = listOf("COMPASS", "UTURN-LEFT", "UTURN-RIGHT", "ZAMBONI", "SURVEY-LEFT", "SURVEY-RIGHT")
    }
}
