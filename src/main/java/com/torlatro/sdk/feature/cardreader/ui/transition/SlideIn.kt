/*
 * A Visibility transition that slides appearing views vertically into place from an offset of
 * `delta`. `captureStartValues` adds the view's translationY to the values Visibility records.
 * `onAppear` starts the view at that translation plus `delta` and animates it back to the recorded
 * translation. Only `onAppear` is overridden, so disappearing views keep Visibility's default
 * behaviour.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility
import com.torlatro.sdk.feature.cardreader.ui.R

class SlideIn : Visibility {
    /**
     * Offset in pixels read from the `deltaY` dimension; a positive value starts the view lower,
     * and 0 disables the animation.
     */
    private var delta = 0f

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SlideIn)
        try {
            delta = a.getDimension(R.styleable.SlideIn_deltaY, 0f)
        } finally {
            a.recycle()
        }
    }

    fun setDelta(delta: Float) {
        this.delta = delta
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values.put("zalsavel:transition:translation:value", transitionValues.view.translationY)
    }

    override fun onAppear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        // For example, a captured translationY of 0 with `delta` 48 animates from 48 to 0; with no
        // captured value, 0 is used.
        val startTranslation = startValues?.values?.get("zalsavel:transition:translation:value") as Float? ?: 0f
        if (delta == 0f) {
            return null
        }

        return createAnimator(view, startTranslation + delta, startTranslation)
    }

    private fun createAnimator(view: View, start: Float, end: Float): Animator {
        // The translation from before the offset is applied is saved, so a cancel can put the view
        // back; a normal end already leaves the view at `end`.
        view.setTag(R.id.slide_transition_in_saved_transition_y, view.getTranslationY())
        view.setTranslationY(start)
        val animator = ObjectAnimator.ofFloat(view, "translationY", start, end)
        animator.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    // Only a cancel restores the saved value; the cast expects the tag written in
                    // `createAnimator`.
                    view.translationY = view.getTag(R.id.slide_transition_in_saved_transition_y) as Float
                }
            }
        )
        return animator
    }
}
