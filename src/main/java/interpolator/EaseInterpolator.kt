/*
 * Maps animation progress onto a cubic Bézier curve that PathInterpolatorCompat builds once per
 * instance, so each getInterpolation call only delegates to it.
 */
package interpolator

import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat

/**
 * The standard "ease" timing curve, cubic-bezier(0.25, 0.1, 0.25, 1): a quick start that slows
 * gently to the end.
 */
class EaseInterpolator : Interpolator {
    private val curve = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f)

    override fun getInterpolation(input: Float): Float = curve.getInterpolation(input)
}
