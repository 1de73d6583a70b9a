/*
 * Draws a playback track in layers: a grey rounded bar, an amber span from the played position to
 * the buffered position, a white played span over it, and a round thumb. Callers pass all four
 * times to update, which redraws; onDraw maps each time to an x coordinate through positionX, and
 * focus thickens the bar and enlarges the thumb.
 */
package sk.weltadex.quiettube

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Seek bar that shows cached video separately from playback already viewed. */
class BufferTimeline(context: Context) : View(context) {
    private var position = 0L
    private var buffered = 0L
    private var duration = 0L
    private var preview: Long? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun update(position: Long, buffered: Long, duration: Long, preview: Long?) {
        this.position = position
        this.buffered = buffered
        this.duration = duration
        this.preview = preview
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val inset = 8f * density
        val end = width - inset
        val top = height / 2f - if (hasFocus()) 4f * density else 3f * density
        val bottom = height / 2f + if (hasFocus()) 4f * density else 3f * density
        paint.color = 0xFF5C626C.toInt()
        canvas.drawRoundRect(inset, top, end, bottom, 6f * density, 6f * density, paint)
        paint.color = 0xFFFBBF24.toInt()
        canvas.drawRect(positionX(inset, end, position), top, positionX(inset, end, buffered), bottom, paint)
        paint.color = Color.WHITE
        canvas.drawRoundRect(inset, top, positionX(inset, end, position), bottom, 6f * density, 6f * density, paint)
        // A non-null preview moves the thumb to that time and colours it amber.
        paint.color = if (preview == null) Color.WHITE else 0xFFFBBF24.toInt()
        canvas.drawCircle(positionX(inset, end, preview ?: position), height / 2f, if (hasFocus()) 8f * density else 5f * density, paint)
    }

    /**
     * With duration 200 and value 50, x lands a quarter of the way from start to end; values past
     * duration clamp to end, and zero duration pins every value to start.
     */
    private fun positionX(start: Float, end: Float, value: Long) = start + (end - start) *
        if (duration > 0L) (value.toDouble() / duration).coerceIn(0.0, 1.0).toFloat() else 0f
}
