/*
 * A Visibility transition whose appear and disappear animators touch no view. They only run a
 * float from 0 to 1000, which gives the transition an animator that lasts for its duration while
 * leaving appearing and disappearing views as they are.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility

class NoOp : Visibility {
    constructor() : super()
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator {
        // The animator has no target or update listener, so the range is never applied to
        // anything.
        return ValueAnimator.ofFloat(0f, 1000f) //do nothing
    }

    override fun onDisappear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator {
        return ValueAnimator.ofFloat(0f, 1000f) //do nothing
    }
}
