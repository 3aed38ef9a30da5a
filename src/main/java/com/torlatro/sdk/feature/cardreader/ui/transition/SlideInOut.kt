/*
 * A Slide transition that uses one edge for appearing views and another for disappearing ones.
 * Each callback sets Slide's edge just before delegating to it, so a single instance switches edge
 * per view. Both edges are bottom by default, or are read from integer XML attributes mapped
 * through `toGravity`.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.transition.Slide
import androidx.transition.TransitionValues
import com.torlatro.sdk.feature.cardreader.ui.R

class SlideInOut : Slide {
    @JvmField
    var inEdge = Gravity.BOTTOM

    @JvmField
    var outEdge = Gravity.BOTTOM

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SlideInOut)
        try {
            // A missing attribute reads as 0, which maps to START rather than keeping BOTTOM.
            inEdge = a.getInteger(R.styleable.SlideInOut_inEdge, 0).toGravity()
            outEdge = a.getInteger(R.styleable.SlideInOut_outEdge, 0).toGravity()
        } finally {
            a.recycle()
        }
    }

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        // The edge has to be set before the super call, because Slide builds its animator from the
        // current edge.
        setSlideEdge(inEdge)
        return super.onAppear(sceneRoot, view, startValues, endValues)
    }

    override fun onDisappear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        setSlideEdge(outEdge)
        return super.onDisappear(sceneRoot, view, startValues, endValues)
    }

    /**
     * Maps XML values 0 to 3 onto START, END, TOP and BOTTOM; any other value throws
     * AssertionError while the attributes are read.
     */
    fun Int.toGravity(): Int = when (this) {
        0 -> Gravity.START
        1 -> Gravity.END
        2 -> Gravity.TOP
        3 -> Gravity.BOTTOM
        else -> throw AssertionError("Unknown value " + this)
    }
}
