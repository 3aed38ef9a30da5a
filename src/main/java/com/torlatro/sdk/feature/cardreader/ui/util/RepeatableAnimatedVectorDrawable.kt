/*
 * Loops an AnimatedVectorDrawableCompat. RepeatableAnimatedVectorDrawable loads the drawable into
 * an ImageView at construction, and start registers an AnimatableRestarter whose end callback
 * restarts the animation. stop clears that callback, which ends the loop.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Starts [animatable] again each time it ends, on the next animation frame of [view], so the
 * animation loops until its callbacks are cleared.
 */
class AnimatableRestarter(
    private val view: View,
    private val animatable: Animatable,
) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        // Posting to the next frame restarts the drawable after its end callback returns, rather
        // than from inside it.
        view.postOnAnimation { animatable.start() }
    }
}

/**
 * The animated vector [drawableRes] shown in [view], looping from [start] until [stop].
 */
class RepeatableAnimatedVectorDrawable(
    private val view: ImageView,
    @DrawableRes drawableRes: Int,
) : Animatable {
    /**
     * Null when the resource can't be loaded as an animated vector; every method then does
     * nothing.
     */
    private val drawable = AnimatedVectorDrawableCompat.create(view.context, drawableRes)

    init {
        view.setImageDrawable(drawable)
    }

    override fun start() {
        val drawable = drawable ?: return
        // Clearing first means repeated starts keep one restarter, not one each.
        drawable.clearAnimationCallbacks()
        drawable.registerAnimationCallback(AnimatableRestarter(view, drawable))
        drawable.start()
    }

    override fun stop() {
        // Callbacks are cleared before stop, so nothing restarts the animation once it ends.
        drawable?.clearAnimationCallbacks()
        drawable?.stop()
    }

    /**
     * Also false when the drawable couldn't be loaded.
     */
    override fun isRunning(): Boolean = drawable?.isRunning == true
}
