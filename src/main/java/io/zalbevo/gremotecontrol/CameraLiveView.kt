/*
 * Shows camera frames inside a rounded-corner frame layout. An ImageView fills the view, a centred
 * caption sits above it, and the play triangle is painted over both in dispatchDraw. The streaming
 * and cameraAvailable flags are set from outside; each change redraws the view and moves the
 * caption. A tap only reports the negated streaming flag through onRequestStreaming, so the caller
 * decides whether the flags change.
 */
package io.zalbevo.gremotecontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.min

/**
 * Camera view with rounded corners. While a camera is available but not
 * streaming, a play triangle (~28% of the view's shorter side) is drawn in the
 * center; while streaming, the last frame is shown scaled to fit. A caption
 * shows status text. Tapping asks [onRequestStreaming] to toggle streaming.
 */
class CameraLiveView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Called on tap with true to start streaming, false to stop it. */
    var onRequestStreaming: ((start: Boolean) -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val caption = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 16f
        setTextColor(0xFF636366.toInt())
        setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
    }
    private val triangleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xD9FFFFFF.toInt() }
    private val triangleLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x5A000000
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        strokeJoin = Paint.Join.ROUND
    }

    init {
        setWillNotDraw(false)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Rounded-square clipping (frame and placeholder alike).
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is rebuilt from the current size with a 12 dp radius. Together with
                // clipToOutline it clips the frame, the caption and the triangle.
                outline.setRoundRect(0, 0, view.width, view.height, 12 * density)
            }
        }
        setOnClickListener { onRequestStreaming?.invoke(!streaming) }
    }

    fun setFrame(bitmap: Bitmap?) {
        imageView.setImageBitmap(bitmap)
        // A null bitmap leaves the caption alone, while the first real frame clears it.
        if (bitmap != null) caption.text = ""
    }

    fun showMessage(message: String?) {
        // A null message clears the caption.
        caption.text = message ?: ""
    }

    var streaming: Boolean = false
        set(value) {
            field = value
            invalidate()
            updateCaptionPosition()
        }

    var cameraAvailable: Boolean = false
        set(value) {
            field = value
            invalidate()
            updateCaptionPosition()
        }

    var upsideDown: Boolean = false
        set(value) {
            field = value
            // Only the image rotates; the caption and the triangle stay upright.
            imageView.rotation = if (value) 180f else 0f
        }

    private val playVisible get() = !streaming && cameraAvailable

    /** Error/status text rides just below the play triangle. */
    private fun updateCaptionPosition() {
        // Example: in a 400×300 view, side is 84, so the caption moves 42 px plus 20 dp down,
        // below the triangle's lower tip.
        val side = min(width, height) * 0.28f
        caption.translationY = if (playVisible) side / 2 + 20 * density else 0f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateCaptionPosition()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the triangle paints over the frame and the caption.
        super.dispatchDraw(canvas)   // children (image + caption) first
        if (!playVisible) return
        val side = min(width, height) * 0.28f
        val cx = width / 2f
        val cy = height / 2f
        val h = side / 2
        // The left edge sits 0.3 × side left of centre and the tip 0.7 × side right of it. The
        // triangle's centroid is therefore close to the view's centre; with side 84 the edges fall
        // at cx − 25.2 and cx + 58.8.
        val indent = h * 0.6f
        val left = cx - indent
        val path = Path().apply {
            moveTo(left, cy - h)
            lineTo(left + side, cy)
            lineTo(left, cy + h)
            close()
        }
        // The fill is drawn before the stroke, so the outline stays visible on top.
        canvas.drawPath(path, triangleFill)
        canvas.drawPath(path, triangleLine)
    }
}
