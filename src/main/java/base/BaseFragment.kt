package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import uiresources.R

/**
 * The base of the kit's modals: a dialog fragment that fills its window with the layout that
 * [getMergeLayoutRes] names.
 */
abstract class BaseFragment : DialogFragment() {

    /** True on tablets (smallest width 600dp and more), where modals open as centred dialogs. */
    val isLargeScreen: Boolean
        get() = resources.getBoolean(R.bool.okc_large_screen)

    @LayoutRes
    abstract fun getMergeLayoutRes(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Otto_Modal)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getMergeLayoutRes(), container, false)
}
