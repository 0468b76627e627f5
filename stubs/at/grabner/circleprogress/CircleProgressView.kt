// Stand-in for the circleprogress library (not served): a ring filled to value percent.
package at.grabner.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Custom XML attributes are ignored: colour and stroke width are fixed here, unlike the
     * library, which reads them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.rgb(0x15, 0x65, 0xC0)
    }
    private val bounds = RectF()

    var value: Float = 0f
        set(v) {
            field = v
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        bounds.set(4f, 4f, width - 4f, height - 4f)
        canvas.drawArc(bounds, -90f, 360f * value / 100f, false, paint)
    }
}
