/*
 * Groups the texts that each payment screen shows. Most are string resource ids that the screens
 * resolve themselves, while the info screen gets ready-made strings.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import androidx.annotation.StringRes

/**
 * The payment screen's toolbar: the payment method's name, and the title of its info action.
 */
class PaymentFragmentResources(@StringRes val methodName: Int, @StringRes val infoAbout: Int)

/**
 * The title shown above the QR code.
 */
class QrCodeFragmentResources(@StringRes val title: Int)

/**
 * The loading screen serves Starting, Scanned and Authorizing, see PaymentFragment.setState.
 */
class LoadingFragmentResources(
    @StringRes val inProgress: Int,
    @StringRes val pleaseWait: Int,
    @StringRes val scanned: Int,
)

class CompletedFragmentResources(@StringRes val approvedTitle: Int)

/**
 * The info screen's texts; [infoFooter] is HTML whose links are named by their QrcLinkType tag.
 */
class InfoFragmentResources(
    val title: String,
    val infoTitle: String,
    val infoItemOne: String,
    val infoItemTwo: String,
    val infoItemThree: String,
    val infoDescription: String?,
    val infoFooter: String,
)

/**
 * Title and body ids, mostly in pairs, for each kind of failure the failed screen can show, plus
 * the button that dismisses it.
 */
class FailedFragmentResources(
    @StringRes val cancelledTitle: Int,
    @StringRes val cancelledByCustomerBody: Int,
    @StringRes val noInternetConnectionTitle: Int,
    @StringRes val noInternetConnectionSubTitle: Int,
    @StringRes val productWithoutDescriptionTitle: Int,
    @StringRes val productWithoutDescriptionBody: Int,
    @StringRes val previouslyTimeoutTitle: Int,
    @StringRes val previouslyTimeoutBody: Int,
    @StringRes val locationFetchingTitle: Int,
    @StringRes val technicalErrorTitle: Int,
    @StringRes val technicalErrorBody: Int,
    @StringRes val onboardingNotCompletedTitle: Int,
    @StringRes val onboardingNotCompletedBody: Int,
    @StringRes val dismissButton: Int,
)
