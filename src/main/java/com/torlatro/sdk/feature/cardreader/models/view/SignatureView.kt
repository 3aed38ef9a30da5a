/*
 * Captures a handwritten signature from touch input, drawing it as smoothed, variable-width
 * strokes and recording the raw touch points. Touch events feed two paths. The sampled integer
 * points go into the current stroke and are committed to the observable stroke list on ACTION_UP.
 * The same coordinates go to BezierCurveRenderer, which interpolates cubic curves into
 * width-varying dots on the off-screen DrawingCanvas that onDraw copies to the screen. Emptiness
 * is judged by the pixel length drawn on that canvas, not by the stroke count. Public accessors
 * must run on the main thread.
 */
package com.torlatro.sdk.feature.cardreader.models.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.graphics.ColorUtils
import com.torlatro.sdk.feature.cardreader.payment.Signature
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * This class can be used to generate a signature field that can display drawn signatures.
 *
 * Set the [setOnContentChangedListener] in order to react to the content changing.
 * To get a [Signature] instance the public function [getSignature] can be called.
 */
class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A listener for when the contents, i.e. the collected [Signature] instance, of the view changes.
     *
     * The callback is also invoked when attaching the object in order to get the initial state.
     */
    interface OnContentChangedListener {
        /**
         * Receives true while the drawn length is below 5 dp converted to pixels, false once it
         * reaches that.
         */
        fun onChanged(isEmpty: Boolean)
    }

    /**
     * Receives the emptiness state on registration and on every size change of strokes.
     */
    private var listener: OnContentChangedListener? = null

    /**
     * Touch sample used only by the renderer, with float coordinates and a timestamp taken from
     * MotionEvent times.
     */
    private data class Point(val x: Float, val y: Float, val timestamp: Long) {

        /**
         * Straight-line Euclidean distance to start, in the same units as the coordinates.
         */
        fun distance(start: Point): Float {
            val deltaX = x - start.x
            val deltaY = y - start.y
            return sqrt(deltaX * deltaX + deltaY * deltaY)
        }

        // Mid point between this and end
        fun midPointTo(otherPoint: Point, timestamp: Long) =
            Point(
                (x * 0.5f + otherPoint.x * 0.5f),
                (y * 0.5f + otherPoint.y * 0.5f),
                timestamp
            )

        /**
         * Distance divided by the time difference, so pixels per millisecond for MotionEvent
         * times; returns -1 when both timestamps match, and callers treat negatives as "no
         * reading".
         */
        fun velocity(start: Point) = if (timestamp - start.timestamp != 0L) distance(start) / (timestamp - start.timestamp) else -1.0f

        // Point at the first third of lines between this and end
        fun firstThirdPointTo(otherPoint: Point, timestamp: Long) =
            Point(
                (x * 0.66666666666f + otherPoint.x * 0.33333333333f),
                (y * 0.66666666666f + otherPoint.y * 0.33333333333f),
                timestamp
            )

        /**
         * Point two thirds of the way from this toward otherPoint, the mirror of
         * firstThirdPointTo.
         */
        fun secondThirdPointTo(otherPoint: Point, timestamp: Long) =
            Point(
                (x * 0.33333333333f + otherPoint.x * 0.66666666666f),
                (y * 0.33333333333f + otherPoint.y * 0.66666666666f),
                timestamp
            )
    }

    /**
     * Wraps a list and calls onChange only when an add or clear actually changes its size.
     */
    class ObservableMutableList<T>(val onChange: () -> Unit) {
        val list = mutableListOf<T>()

        fun add(element: T) {
            val oldCount = list.size
            list.add(element)
            if (oldCount != list.size) {
                onChange()
            }
        }

        fun clear() {
            val oldCount = list.size
            list.clear()
            // Clearing an already empty list changes nothing, so no notification is sent.
            if (oldCount != list.size) {
                onChange()
            }
        }

        fun toList(): List<T> = list.toList()
    }

    /**
     * Every committed or cleared stroke list re-reports emptiness, which is read from
     * drawingCanvas rather than from this list.
     */
    private val strokes =
        ObservableMutableList<List<Triple<Int, Int, Long>>> { listener?.onChanged(isSignatureEmpty()) }

    /**
     * Points of the finger-down gesture in progress, as truncated integer x, y and event time;
     * moved into strokes only on ACTION_UP.
     */
    private val currentStroke = mutableListOf<Triple<Int, Int, Long>>()

    private fun addPointToCurrentStroke(x: Float, y: Float, timestamp: Long) {
        // Points closer than the touch slop to the previous one are skipped
        val baseDistance = currentStroke.lastOrNull()?.let { point ->
            sqrt(((x - point.first) * (x - point.first) + (y - point.second) * (y - point.second)).toDouble())
        }
        // The first point of a stroke is always kept; for example with a slop of 8 and a previous
        // point (10, 10), a touch at (14, 13) lies 5 away and is dropped.
        if (baseDistance == null || baseDistance > touchSlop) {
            currentStroke.add(Triple(x.toInt(), y.toInt(), timestamp))
        }
    }

    @Suppress("SameParameterValue")
    private fun obtainColor(attrRes: Int, defValue: Int): Int {
        // Resolves a single theme attribute; the array is recycled in finally even if getColor
        // throws.
        val array = context.obtainStyledAttributes(intArrayOf(attrRes))
        try {
            return array.getColor(0, defValue)
        } finally {
            array.recycle()
        }
    }

    /**
     * Lazy, so the theme is read when paint is built; colorPrimary wins if it contrasts with
     * white, then colorAccent, then the fixed blue.
     */
    private val defaultColor: Int by lazy {
        val strokeDefault = obtainColor(android.R.attr.colorPrimary, 0xFF2265A9.toInt())
        val strokeFallback = obtainColor(android.R.attr.colorAccent, 0xFF2265A9.toInt())
        when {
            strokeColorHasContrast(strokeDefault) -> strokeDefault
            strokeColorHasContrast(strokeFallback) -> strokeFallback
            else -> 0xFF2265A9.toInt()
        }
    }

    private val paint: Paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
        // Reading defaultColor here triggers the lazy theme lookup.
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // Only the starting width; drawPoints overwrites strokeWidth for each dot it draws.
        strokeWidth = 3f
    }

    /**
     * Set the listener interface that will be notified when the contents of the drawable area changes
     *
     * @see OnContentChangedListener
     */
    fun setOnContentChangedListener(listener: OnContentChangedListener?) {
        assertMainThread()
        // Re-registering the same listener does not fire an extra callback.
        if (this.listener != listener) {
            this.listener = listener
            listener?.onChanged(isSignatureEmpty())
        }
    }

    /**
     * Set the listener as a lambda that take a boolean as a parameter.
     *
     * @see OnContentChangedListener
     **/
    fun setOnContentChangedListener(listener: (isEmpty: Boolean) -> Unit) {
        assertMainThread()
        // Unlike the interface overload, this always wraps the lambda and always reports the
        // current state, even if the same lambda is passed again.
        this.listener = object : OnContentChangedListener {
            override fun onChanged(isEmpty: Boolean) {
                listener(isEmpty)
            }
        }
        this.listener!!.onChanged(isSignatureEmpty())
    }

    /**
     * Minimum spacing between recorded stroke points, from the platform scaled touch slop divided
     * by display density.
     */
    private val touchSlop: Float = ViewConfiguration.get(context).scaledTouchSlop / context.resources.displayMetrics.density

    private fun assertMainThread() {
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            throw IllegalStateException("Must be called from main thread")
        }
    }

    /**
     * For example at density 2 the threshold is 10 px, so fewer than 10 px of drawn length still
     * counts as empty.
     */
    private fun isSignatureEmpty() = drawingCanvas.getLength() < TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        5f,
        resources.displayMetrics
    )

    /**
     * Requires a contrast ratio above 1.5 against white so the default ink stays visible on a
     * light background.
     */
    private fun strokeColorHasContrast(strokeColor: Int) = ColorUtils.calculateContrast(strokeColor, Color.WHITE) > 1.5

    /**
     * Clear the canvas and start from scratch
     */
    fun clear() {
        assertMainThread()
        // The canvas length is reset before strokes.clear() fires the listener, so the listener
        // sees an empty state.
        drawingCanvas.clear()
        strokes.clear()
        currentStroke.clear()
        invalidate()
    }

    /**
     * Set the Color of the paint used to draw the lines.
     *
     * This color will be used for future strokes.
     *
     * @return The stroke color that is used
     */
    var color: Int
        get() = assertMainThread().let { paint.color }
        set(value) {
            assertMainThread()
            paint.color = value
        }

    /**
     * Get the contents of the signature view as a functional [Signature]
     */
    fun getSignature(): Signature = assertMainThread().let {
        // Copies the committed strokes; an unfinished current stroke is not included.
        Signature(strokes.list.toList())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (width > 0 && height > 0) {
            // A zero size is skipped here; onSizeChanged sets up the canvas once layout gives a
            // real size.
            drawingCanvas.configure(width, height)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Frees the bitmap; drawPoints then does nothing and onDraw skips drawing until configure
        // runs again.
        drawingCanvas.release()
    }

    private val drawingCanvas = DrawingCanvas()

    private val renderer = BezierCurveRenderer()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isInEditMode) {
            if (drawingCanvas.isValid()) {
                // The same paint whose strokeWidth drawPoints last changed is used to copy the
                // bitmap.
                drawingCanvas.drawOn(canvas, 0f, 0f, paint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // Resizing replaces the bitmap, so earlier ink is lost, while strokes and the drawn
            // length stay as they were.
            drawingCanvas.configure(w, h)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Disabled views or null events fall back to the default View handling.
        if (!isEnabled || event == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // Batched historical samples are replayed in order before the current one, so fast
                // moves keep all their intermediate positions.
                for (i in 0 until event.historySize) {
                    val x = event.getHistoricalX(i)
                    val y = event.getHistoricalY(i)
                    val t = event.getHistoricalEventTime(i)
                    addPointToCurrentStroke(x, y, t)
                    // The renderer gets every sample, including those the slop filter kept out of
                    // currentStroke.
                    renderer.onTouchMove(x, y, t, drawingCanvas, paint)
                }
                addPointToCurrentStroke(event.x, event.y, event.eventTime)
                renderer.onTouchMove(event.x, event.y, event.eventTime, drawingCanvas, paint)
            }
            MotionEvent.ACTION_DOWN -> {
                addPointToCurrentStroke(event.x, event.y, event.eventTime)
                renderer.onTouchDown(event.x, event.y, event.eventTime)
            }
            MotionEvent.ACTION_UP -> {
                addPointToCurrentStroke(event.x, event.y, event.eventTime)
                // Commits a copy, so clearing currentStroke next does not empty the stored stroke;
                // this add fires the listener.
                strokes.add(currentStroke.toList())
                currentStroke.clear()
                renderer.onTouchUp()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture is dropped from the record, but the ink already drawn stays
                // on the bitmap.
                currentStroke.clear()
                renderer.onTouchUp()
            }
            else -> return true
        }
        // Only the handled actions reach here and redraw; other actions return true early without
        // invalidating.
        invalidate()
        return true
    }

    /**
     * Keeps the last two samples and the end of the last curve, and turns each new sample into a
     * curve segment from that end point.
     */
    class BezierCurveRenderer {

        // Previous points
        private var lastBnMinus1: Point? = null
        /**
         * Still null after the first move, so drawing starts only with the second move after
         * touch-down.
         */
        private var lastBnMinus2: Point? = null

        // Starting point for the current curve
        private var lastS: Point? = null

        // Velocity filter weight
        private val velocityFilterWeight = 0.5f

        // Initial velocity
        private var lastVelocity = 3f

        // Initial width
        private var lastStrokeWidth = 3f

        /**
         * Seeds both the previous sample and the curve start with the down point.
         */
        fun onTouchDown(x: Float, y: Float, timestamp: Long) {
            val point = Point(x, y, timestamp)
            lastBnMinus1 = point
            lastS = point
        }

        fun onTouchMove(
            pointX: Float,
            pointY: Float,
            timestamp: Long,
            canvas: SignatureView.DrawingCanvas,
            paint: Paint
        ) {
            val point = Point(pointX, pointY, timestamp)
            val bn2 = lastBnMinus2
            val bn1 = lastBnMinus1
            val s = lastS

            if (bn2 != null && bn1 != null && s != null) {
                val curve = BezierCurve(point, bn1, bn2, System.currentTimeMillis())
                // Speed over the last two intervals; a zero time gap gives -1 and the previous
                // velocity is reused.
                val velocity = point.velocity(bn2).takeIf { it >= 0 } ?: lastVelocity
                // Averages with the previous value, for example a reading of 1 after 3 gives 2.
                val filteredVelocity = (velocityFilterWeight * velocity + (1 - velocityFilterWeight) * lastVelocity).toFloat()
                // The canvas bitmap's pixel area picks the size class that maps speed to width.
                val newWidth = CanvasSize.from(canvas.getWidth(), canvas.getHeight()).strokeWidth(filteredVelocity)
                val delta = newWidth - lastStrokeWidth
                // Denser sampling for faster moves, for example a curve velocity of 1.5 gives 60
                // steps and 61 dots.
                val steps = 20 * max(1f, abs(curve.velocity * 2)) // Steps relative to velocity between points

                val p0x = s.x
                val p0y = s.y
                val p1x = curve.p1.x
                val p2x = curve.p2.x
                val p1y = curve.p1.y
                val p2y = curve.p2.y
                val p3x = curve.s.x
                val p3y = curve.s.y

                canvas.drawPoints(
                    (0..steps.toInt()).asSequence()
                        .map { step ->
                            val t = step.toFloat() / steps
                            val tt = t * t
                            val ttt = tt * t
                            val oneT = 1 - t
                            val oneTT = oneT * oneT
                            val oneTTT = oneTT * oneT
                            // Cubic Bezier in Bernstein form from the last end point s through p1
                            // and p2 to the new end point curve.s.
                            val x = (oneTTT * p0x) + (3 * oneTT * t * p1x) + (3 * oneT * tt * p2x) + ttt * p3x
                            val y = (oneTTT * p0y) + (3 * oneTT * t * p1y) + (3 * oneT * tt * p2y) + ttt * p3y
                             DrawingCanvas.DrawPoint(
                                x = x,
                                y = y,
                                stroke = newWidth + delta * ttt
                            )
                        }.toList(), paint
                )
                // Becomes the start width of the next segment; delta compares against it.
                lastStrokeWidth = newWidth
                lastVelocity = filteredVelocity
                lastS = curve.s
            }

            // Shifts the sample window whether or not a segment was drawn.
            lastBnMinus2 = bn1
            lastBnMinus1 = point
        }

        /**
         * Resets to the same initial values as the fields, so each stroke starts fresh.
         */
        fun onTouchUp() {
            lastBnMinus1 = null
            lastBnMinus2 = null
            lastS = null
            lastVelocity = 3f
            lastStrokeWidth = 3f
        }
    }

    /**
     * Builds control points between the two previous samples and an end point halfway between p2
     * and the point one third of the way toward the newest sample.
     */
    private data class BezierCurve(val bn: Point, val bnMinus1: Point, val bnMinus2: Point, val timestamp: Long) {
        val p0 = bnMinus1
        val p3 = bnMinus2
        val p1 = bnMinus1.firstThirdPointTo(bnMinus2, timestamp)
        val p2 = bnMinus1.secondThirdPointTo(bnMinus2, timestamp)
        val q0 = bnMinus1
        val q3 = bn
        val q1 = bnMinus1.firstThirdPointTo(bn, timestamp)
        val s = p2.midPointTo(q1, timestamp)
        /**
         * Speed between the two newest samples, used by the renderer to set the step count.
         */
        val velocity = bn.velocity(bnMinus1)
    }

    /**
     * Size classes ordered by rising area threshold; each maps velocity to a stroke width between
     * its min and max.
     */
    enum class CanvasSize(val velocityCompensation: Float, val maxStrokeWidth: Float, val minStrokeWidth: Float, val threshold: Float) {
        Small(0.1f, 4f, 1f, 0f),
        Medium(0.2f, 5f, 2f, 95_000f),
        Large(1.3f, 8f, 2f, 250_000f),
        Xlarge(2.8f, 11f, 3f, 600_000f);

        /**
         * Zero velocity gives the maximum width; otherwise 2·sqrt(8/f) − (f/5)^9 with f =
         * velocity/compensation is clamped to [min, max]. For example Xlarge at velocity 2 gives f
         * ≈ 0.714 and about 6.7, while Small at velocity 2 gives f = 20 and falls to 1.
         */
        fun strokeWidth(velocity: Float) = if (velocity == 0f) {
            maxStrokeWidth
        } else {
            val facade = (velocity / velocityCompensation).toDouble()
            (sqrt((8 * facade) / facade.pow(2)) * 2 - (facade / 5f).pow(9.0)).toFloat()
        }.let { max(min(it, maxStrokeWidth), minStrokeWidth) }

        /**
         * Reduce walks the classes in order and keeps the last one whose threshold the area
         * exceeds. For example 1080×1920 = 2,073,600 picks Xlarge, 300×300 = 90,000 stays Small,
         * and an area of 0 yields Small.
         */
        companion object {
            @Suppress("ComplexCondition")
            fun from(height: Int, width: Int): CanvasSize = values().reduce { a, s ->
                if (height * width > s.threshold) s else a
            }
        }
    }

    /**
     * Off-screen bitmap that keeps accumulated ink and the total pixel length drawn into it.
     */
    class DrawingCanvas {

        class DrawPoint(
            val x: Float,
            val y: Float,
            val stroke: Float
        )

        /**
         * Either both bitmap and canvas are set together or both are null.
         */
        private var bitmap: Bitmap? = null
        private var canvas: Canvas? = null
        /**
         * Reset only by clear(); configure and release leave it unchanged.
         */
        private var drawnLength: Int = 0

        fun clear() {
            drawnLength = 0
            bitmap?.clear()
        }

        private fun Bitmap.clear() = eraseColor(Color.TRANSPARENT)

        fun configure(width: Int, height: Int) {
            val localBitmap = bitmap
            // A size change recreates the bitmap and canvas, while the same size just erases the
            // pixels.
            if (localBitmap == null || localBitmap.height != height || localBitmap.width != width) {
                bitmap?.recycle()
                bitmap = null
                canvas = null
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap?.let { bmp ->
                    canvas = Canvas(bmp)
                } ?: throw IllegalStateException()
            } else if (localBitmap.height == height && localBitmap.width == width) {
                bitmap?.clear()
            }
        }

        /**
         * Floors both points before measuring and truncates the result, for example (1.9, 0) to
         * (3.1, 0) counts as 2.
         */
        private fun DrawPoint.distance(point: DrawPoint) =
            hypot(
                Math.abs(floor(x.toDouble()) - floor(point.x.toDouble())),
                Math.abs(floor(y.toDouble()) - floor(point.y.toDouble()))
            ).toInt()

        fun drawOn(canvas: Canvas, left: Float, top: Float, paint: Paint) {
            bitmap?.let {
                canvas.drawBitmap(it, left, top, paint)
            }
        }

        fun drawPoints(points: List<DrawPoint>, paint: Paint) {
            // Nothing is drawn or counted while there is no canvas.
            val canvas = canvas ?: return

            // Adds the gaps between consecutive dots within this batch only, so the jump from one
            // batch to the next is not counted.
            drawnLength += points.asSequence()
                .map { point ->
                    paint.strokeWidth = point.stroke
                    canvas.drawPoint(point.x, point.y, paint)
                    point
                }
                .zipWithNext { point, point1 ->
                    point.distance(point1)
                }.sum()
        }

        fun isValid(): Boolean {
            val bitmap = bitmap
            // A recycled bitmap counts as invalid even if references remain.
            return canvas != null && bitmap != null && !bitmap.isRecycled
        }

        fun release() {
            bitmap?.recycle()
            bitmap = null
            canvas = null
        }

        fun getLength(): Int = drawnLength

        fun getWidth(): Int = bitmap?.width ?: 0

        fun getHeight(): Int = bitmap?.height ?: 0
    }
}
