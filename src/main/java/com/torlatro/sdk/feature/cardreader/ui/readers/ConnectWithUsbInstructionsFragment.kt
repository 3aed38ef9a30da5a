/*
 * Shows wired-connection instructions for a card reader: the layout, a toolbar with back
 * navigation and a title, an optional help link and a one-shot animation. The animation runs as a
 * single coroutine started just before the first draw. First the reader image grows, then the
 * cable slides in from the left, then a pairing status appears and is replaced by a tick.
 * viewScope is rebuilt in onViewCreated and cancelled in onDestroyView, so the animation coroutine
 * ends with the view that started it.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.Toolbar
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.extensions.safeResume
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.coroutines.suspendCoroutine

internal class ConnectWithUsbInstructionsFragment : Fragment() {
  companion object {
    fun newInstance(): Fragment {
      return ConnectWithUsbInstructionsFragment()
    }
  }

  /**
   * Coroutines launched here live only as long as one view, because this scope is replaced on each
   * onViewCreated and cancelled in onDestroyView.
   */
  private var viewScope: CoroutineScope = CoroutineScope(Dispatchers.Main) + SupervisorJob()
  private val log = Log.get("ConnectWithUsbInstructionsFragment")

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.pairing_fragment_connect_with_usb, container, false)
  }

  override fun onDestroyView() {
    viewScope.cancel()
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // A fresh scope is needed because the previous one was cancelled in onDestroyView and could
    // not host this view's animation.
    viewScope = CoroutineScope(Dispatchers.Main) + SupervisorJob()

    val toolbar: Toolbar = view.findViewById(R.id.toolbar)
    toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    toolbar.title = getString(R.string.wired_connection)

    val container = with(view) {
      ViewsContainer(
        animationContainerConstraintLayout = findViewById(R.id.animationContainerConstraintLayout),
        readerImageView = findViewById(R.id.readerImageView),
        usbCableImageView = findViewById(R.id.usbCableImageView),
        approvedAnimImageView = findViewById(R.id.approvedAnimImageView),
        pairingProgressIndicator = findViewById(R.id.pairingProgressIndicator),
        pairingStatusTextView = findViewById(R.id.pairingStatusTextView),
        infoMessageComponent = findViewById(R.id.infoMessageComponent),
        needMoreHelpButton = findViewById(R.id.needMoreHelpButton)
      )
    }

    // The animation is deferred until layout has run, because it computes positions from view
    // widths, which are still zero before layout.
    view.doOnPreDraw {
      setupAnimation(container)
    }

    setupNeedMoreHelpButton(container)
    setupInfo(container)
  }

  private fun setupInfo(container: ViewsContainer) {
    // The 20sp line height is converted to pixels, so it follows the user's font scale.
    container.infoMessageComponent.messageDescriptionView.setLineHeight(spToPx(requireContext(), 20F))
  }


  /**
   * The sequence runs once in viewScope, and UNDISPATCHED starts it right away inside the pre-draw
   * callback. On failure or cancellation, the tick animation and the animator set are stopped
   * before rethrowing, and the same cleanup runs after normal completion.
   */
  private fun setupAnimation(container: ViewsContainer): Job {
    return viewScope.launch(start = CoroutineStart.UNDISPATCHED) {
      val context = requireContext()
      val approvedAnim = AnimatedVectorDrawableCompat.create(context, R.drawable.payment_reader_tick_animated_v3)!!

      val animationImagesScalingFactor = 1.6F
      val scaledReaderImageWith = container.readerImageView.width * animationImagesScalingFactor
      // This is the x offset that centres the scaled reader in the container, minus one cable
      // width. Example: with a 1000px container, a 200px reader and a 100px cable, the scaled
      // width is 320, (1000 - 320) / 2 = 340, and 340 - 100 = 240.
      val translateReaderImageXForCenter =
        (container.animationContainerConstraintLayout.width - scaledReaderImageWith) / 2.0f - container.usbCableImageView.width

      val readerImageViewScaleDownX = 1F
      val readerImageViewScaleDownY = 1F
      val readerImageViewScaleUpX = animationImagesScalingFactor
      val readerImageViewScaleUpY = animationImagesScalingFactor
      // The cable starts one cable width left of x = 0, fully off the left edge, and ends 17dp
      // past the computed offset.
      val cableStartX = -container.usbCableImageView.width.toFloat()
      val cableEndX = translateReaderImageXForCenter + dpToPx(context, 17F)

      // These two animators scale the reader image along X and Y from 1 to 1.6. Only
      // cableHookedAnim moves the cable.
      val cableExtendAnim = ObjectAnimator.ofFloat(container.readerImageView, "scaleX", 1F, readerImageViewScaleUpX)
      val cableContractAnim = ObjectAnimator.ofFloat(container.readerImageView, "scaleY", 1F, readerImageViewScaleUpY)
      val cableHookedAnim = ObjectAnimator
        .ofFloat(container.usbCableImageView, "x", cableStartX, cableEndX)
        .apply { interpolator = DecelerateInterpolator() }

      // Returns every animated view to its starting state. A pivot at the top centre makes the
      // reader grow downward and evenly to both sides.
      val resetViewStates = {
        approvedAnim.stop()

        container.approvedAnimImageView.visibility = View.GONE
        container.pairingProgressIndicator.visibility = View.GONE
        container.pairingStatusTextView.visibility = View.GONE

        container.usbCableImageView.x = cableStartX
        container.readerImageView.apply {
          scaleX = readerImageViewScaleDownX
          scaleY = readerImageViewScaleDownY
          pivotX = container.readerImageView.width * 0.5F
          pivotY = 0F
        }
      }

      // The two scale animators run at the same time.
      val cableExtendContractAnimSet = AnimatorSet().apply {
        playTogether(cableExtendAnim, cableContractAnim)
        duration = 1000L
      }

      // After a 500 ms delay, the reader scales and then the cable slides in. Setting duration on
      // this set sets each child's duration, so each stage takes 1000 ms.
      val cableAnimSet = AnimatorSet().apply {
        startDelay = 500L
        playSequentially(cableExtendContractAnimSet, cableHookedAnim)
        duration = 1000L
      }

      container.approvedAnimImageView.setImageDrawable(approvedAnim)
      resetViewStates()
      cableAnimSet.start()

      try {
        waitUntilEnd(cableAnimSet)
        playReaderPairedAnim(container, approvedAnim)
      } catch (t: Throwable) {
        approvedAnim.stop()
        cableAnimSet.cancel()
        throw t
      }

      approvedAnim.stop()
      cableAnimSet.cancel()
    }
  }

  /**
   * The spinner and "pairing" text show for 1.2 s, then the tick animation and "paired" text
   * replace them and hold for 2 s. Both delays end early if viewScope is cancelled.
   */
  private suspend fun playReaderPairedAnim(container: ViewsContainer, approvedAnim: AnimatedVectorDrawableCompat) {
    container.pairingProgressIndicator.visibility = View.VISIBLE
    container.pairingStatusTextView.visibility = View.VISIBLE
    container.pairingStatusTextView.setText(R.string.pairing_reader)
    delay(1200)
    approvedAnim.start()
    container.pairingProgressIndicator.visibility = View.GONE
    container.approvedAnimImageView.visibility = View.VISIBLE
    container.pairingStatusTextView.setText(R.string.reader_paired)
    delay(2000)
  }

  /**
   * Suspends until the set calls onAnimationEnd. Android also calls that callback after cancel, so
   * cancelling the set resumes the caller too.
   */
  private suspend fun waitUntilEnd(set: AnimatorSet) = suspendCoroutine<Unit> {
    set.addListener(object : Animator.AnimatorListener {
      override fun onAnimationCancel(animation: Animator) {}
      override fun onAnimationRepeat(animation: Animator) {}
      override fun onAnimationStart(animation: Animator) {}
      override fun onAnimationEnd(animation: Animator) {
        it.safeResume(Unit)
      }
    })
  }

  private fun setupNeedMoreHelpButton(container: ViewsContainer) {
    // The help URL comes from the account-locale translations, and a blank result hides the
    // button.
    val url = InternalDependencyHolder.instance.translations.translate(Translations.LocaleSource.Account, R.string.url_wired_help_page)
    if (url.isBlank()) {
      container.needMoreHelpButton.visibility = View.GONE
    } else {
      container.needMoreHelpButton.visibility = View.VISIBLE
      container.needMoreHelpButton.setOnClickListener {
        // If no app can open the URL, the failure is logged and the tap has no other effect.
        try {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
          log.e("Error, no activity found to handle $url", e)
        }
      }
    }
  }

  /**
   * Converts dp to pixels using the display density. spToPx also applies the font scale and
   * truncates the result to Int.
   */
  private fun dpToPx(context: Context, value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

  private fun spToPx(context: Context, value: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.resources.displayMetrics).toInt()

}
