/*
 * Defines the kinds of action the host app hands to the SDK. Each is Parcelable so it fits in an
 * Intent extra, and ActionUtils accepts only the kind that matches each launch.
 */
package com.torlatro.sdk.features

import android.os.Parcelable

/**
 * What the host app asks a feature to do. It travels to the SDK's screen in an Intent, see
 * [ActionUtils], and [featureId] names the feature that handles it.
 */
interface Action : Parcelable {
    val featureId: String
}

/**
 * An action that shows a screen, such as settings; launched with [ActionUtils.show].
 */
interface Information : Action

/**
 * An action answered without a screen, see [FeatureConf.headless].
 */
interface Headless : Action

/**
 * Takes a payment; launched with [ActionUtils.charge].
 */
interface Payment : Action

/**
 * Refunds a payment; launched with [ActionUtils.refund], which first asks [validate].
 */
interface Refund : Action {
    /**
     * By default every refund passes validation.
     */
    fun validate(): Result<Unit> = Result.success(Unit)
}

/**
 * An action that decides itself whether its screen keeps to portrait.
 */
interface OrientationLockAction : Action {
    /**
     * [lockPortrait] is what the SDK would choose on this device.
     */
    fun lockPortraitOrientation(lockPortrait: Boolean): Boolean
}
