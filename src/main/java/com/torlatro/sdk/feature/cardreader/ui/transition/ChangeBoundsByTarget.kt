/*
 * Lets ChangeBounds take a transition's start and end bounds from other views, found by the ids
 * `sourceId` and `targetId`, instead of from the view that is transitioning. Each capture method
 * looks the id up by walking up from the transitioning view's parent. It lets ChangeBounds record
 * the found view's values and then copies them into the transitioning view's own values map. When
 * the framework supplies no end values, `createAnimator` captures them from the target on demand
 * and hands everything to ChangeBounds. If an id is `NO_ID` or is not found, the default capture
 * runs instead.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.TransitionValues
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * Animates bounds between a source view and a target view that have different ids.
 *
 * Both views are looked up by id among the ancestors of the transitioning view.
 */
class ChangeBoundsByTarget : ChangeBounds {
    /**
     * Id of the view whose bounds become the start values; `NO_ID` means the transitioning view's
     * own bounds are captured.
     */
    private var sourceId = View.NO_ID
    private var targetId = View.NO_ID

    constructor() : super()
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ChangeBoundsByTarget)
        try {
            sourceId = a.getResourceId(R.styleable.ChangeBoundsByTarget_sourceId, View.NO_ID)
            targetId = a.getResourceId(R.styleable.ChangeBoundsByTarget_targetId, View.NO_ID)
        } finally {
            a.recycle()
        }
    }

    /**
     * Walks up through the ViewGroup ancestors of `sourceView`, calling `findViewById` on each, so
     * the nearest ancestor whose subtree holds the id wins. Returns a fresh TransitionValues
     * wrapping that view, or null if `sourceView` is null, has no ViewGroup parent, or no ancestor
     * contains the id.
     */
    private fun createTransitionalValues(id: Int, sourceView: View?): TransitionValues? {
        var parent = sourceView?.parent as? ViewGroup
        while (parent != null) {
            val v = parent.findViewById<View>(id)
            if (v != null) {
                return TransitionValues(v)
            }

            parent = parent.parent as? ViewGroup
        }

        return null
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        if (targetId != View.NO_ID) {
            val endValues = createTransitionalValues(targetId, transitionValues.view)
            if (endValues != null) {
                super.captureEndValues(endValues)
                // Copies every key ChangeBounds stored for the target view into the transitioning
                // view's map, so the framework pairs the target's bounds with the transitioning
                // view.
                for (entry in endValues.values.entries) {
                    val key = entry.key
                    val value = entry.value
                    transitionValues.values?.put(key, value)
                }
                return
            }
        }
        super.captureStartValues(transitionValues)
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        if (sourceId != View.NO_ID) {
            val startValues = createTransitionalValues(sourceId, transitionValues.view)
            if (startValues != null) {
                super.captureStartValues(startValues)
                for (entry in startValues.values.entries) {
                    val key = entry.key
                    val value = entry.value
                    transitionValues.values?.put(key, value)
                }
                return
            }
        }
        super.captureStartValues(transitionValues)
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        val evs: TransitionValues?
        val view: View?

        if (endValues == null) {
            // Missing end values, for example when the view is gone from the end scene, are
            // captured now from the target view found above the start view.
            evs = createTransitionalValues(targetId, startValues?.view)
            if (evs == null) {
                return null //no target view to animate to
            } else {
                super.captureEndValues(evs)
                view = startValues?.view
                // The values now point at the start view, so ChangeBounds moves that view to the
                // target's captured bounds rather than moving the target itself.
                evs.view = view
            }
        } else {
            evs = endValues
        }

        return super.createAnimator(sceneRoot, startValues, evs)
    }
}
