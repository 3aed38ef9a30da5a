/*
 * Holds the carousel pages and the string resource ids that the activation screens show.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.annotation.StringRes

/**
 * The pages of the activation carousel.
 */
class ActivationPagerContent(val items: List<ActivationPagerItem>)

/**
 * The texts of the activation container.
 */
internal class ActivationContainerResources(@StringRes val title: Int)

/**
 * The texts of the activation screen and its bottom sheet.
 */
internal interface ActivationFragmentResources : ActivationBottomSheetHeaderView.ViewResources {
    /**
     * Placed on the getter, because an interface property has no field to carry the annotation.
     */
    @get:StringRes
    val activatedAnnouncement: Int
}
