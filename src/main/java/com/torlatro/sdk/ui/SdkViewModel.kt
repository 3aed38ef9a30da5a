/*
 * Declares what a feature's screens get from the SDK screen: its intent, action and feature
 * configuration, and calls that set or deliver the result. NavView carries the next fragment to
 * show, and getAction reads the action extra from an activity's intent, giving null when it is
 * absent.
 */
package com.torlatro.sdk.ui

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf

/**
 * What the screens of a feature see of the SDK's screen: the action they serve, and where they
 * hand its result.
 */
interface SdkViewModel {
    val intent: Intent
    val action: Action
    val feature: FeatureConf

    /**
     * Closes the SDK's screen; [withResult], when given, becomes its result.
     */
    fun finish(withResult: TorlatroResult? = null)

    /**
     * Sets the result that the screen returns when it closes.
     */
    fun prepareResult(value: TorlatroResult)
}

/**
 * The fragment that the SDK's screen shows next.
 */
class NavView(val fragment: Fragment)

/**
 * The action that opened the SDK's screen [activity], or null.
 */
fun getAction(activity: Activity): Action? =
    activity.intent.getParcelableExtra(TorlatroSDKActivity.EXTRA_ACTION)
