package com.torlatro.sdk.feature.qrc.ui.activation

import illustration.Illustration

/**
 * ActivationPagerItem is an image+text pair shown in the activation pager.
 */
public class ActivationPagerItem(public val text: Int, public val image: Illustration)
