/*
 * Animates a view's scaleX and scaleY from a start scale to an end scale. The capture methods
 * store either the configured scale or, when it is -1, the view's current scale under two keys.
 * `createAnimator` reads those keys back, builds end values from the start view when none are
 * given, and plays two ObjectAnimators together. Before animating, the view's current scale is
 * saved in view tags and put back when each animator ends. The view therefore finishes at its
 * pre-transition scale, not at the animated end scale. Scales come from XML attributes or the
 * setters.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionValues
import com.torlatro.sdk.feature.cardreader.ui.R

class Scale : Transition {
    /**
     * -1 marks "use the view's own scale", so an exact scale of -1 cannot be requested; one value
     * serves both axes.
     */
    private var startScale = -1f
    private var endScale = -1f

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.Scale)
        try {
            startScale = a.getFloat(R.styleable.Scale_startScale, -1f)
            endScale = a.getFloat(R.styleable.Scale_endScale, -1f)
        } finally {
            a.recycle()
        }
    }

    fun setStartScale(scale: Float) {
        startScale = scale
    }

    fun setEndScale(scale: Float) {
        endScale = scale
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        // With `startScale` 0.5 both keys get 0.5; with -1 on a view at scaleX 1.2, the x key gets
        // 1.2.
        transitionValues.values.put(
            "zalsavel:transition:scale:x",
            if (startScale == -1f) transitionValues.view.scaleX else startScale,
        )
        transitionValues.values.put(
            "zalsavel:transition:scale:y",
            if (startScale == -1f) transitionValues.view.scaleY else startScale,
        )
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        transitionValues.values.put(
            "zalsavel:transition:scale:x",
            if (endScale == -1f) transitionValues.view.scaleX else endScale,
        )

        transitionValues.values.put(
            "zalsavel:transition:scale:y",
            if (endScale == -1f) transitionValues.view.scaleY else endScale,
        )
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        // Without start values there is nothing to scale from, so no animator is made.
        if (startValues == null) {
            return null
        }

        val startScaleX = startValues.values?.get("zalsavel:transition:scale:x") as Float?
        val startScaleY = startValues.values?.get("zalsavel:transition:scale:y") as Float?

        if (startScaleX == null || startScaleY == null) {
            return null
        }

        // If the end values are absent, they are captured from the start view, so an `endScale` of
        // -1 yields that view's current scale.
        val evs: TransitionValues = if (endValues == null) {
            val evs = TransitionValues(startValues.view)
            captureEndValues(evs)
            evs
        } else {
            endValues
        }

        val endScaleX = evs.values?.get("zalsavel:transition:scale:x") as Float?
        val endScaleY = evs.values?.get("zalsavel:transition:scale:y") as Float?

        if (endScaleX == null || endScaleY == null) {
            return null
        }

        val view = startValues.view
        return createAnimator(view, startScaleX, endScaleX, startScaleY, endScaleY)
    }

    private fun createAnimator(
        view: View,
        startScaleX: Float,
        endScaleX: Float,
        startScaleY: Float,
        endScaleY: Float,
    ): Animator? {
        // When both axes already match, no animator is made and no tags are written.
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null
        }

        // The scale is saved before the start scale is applied, so the end listeners can restore
        // it.
        view.setTag(R.id.scale_transition_saved_scale_x, view.scaleX)
        view.setTag(R.id.scale_transition_saved_scale_y, view.scaleY)

        view.setScaleX(startScaleX)
        view.setScaleY(startScaleY)
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, endScaleX)
        scaleXAnimator.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // `onAnimationEnd` also runs after a cancel, so the saved scale comes back
                    // either way, with 1 used if the tag is missing; for example, a view at 1.0
                    // animated 0.5→0.8 ends at 1.0.
                    view.scaleX = view.getTag(R.id.scale_transition_saved_scale_x) as Float? ?: 1f
                }
            }
        )

        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, endScaleY)
        scaleYAnimator.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    view.scaleY = view.getTag(R.id.scale_transition_saved_scale_y) as Float? ?: 1f
                }
            }
        )

        // `playTogether` gives both axes the same timing.
        val set = AnimatorSet()
        set.playTogether(scaleXAnimator, scaleYAnimator)
        return set
    }
}
