/*
 * Base fragment that injects its own fields when it is attached, so the injected members are set
 * before onCreate runs.
 */
package com.fenvevo.merchant.reader.webview

import android.content.Context
import androidx.fragment.app.Fragment
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler

/**
 * The base that Hilt would generate for [ReaderWebViewFragment] (written by hand, no annotation
 * processing): it injects the fragment from the reader module's component when it is attached.
 */
abstract class Hilt_ReaderWebViewFragment : Fragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Because of this cast, only a ReaderWebViewFragment may extend this base.
        DaggerHandler.getReaderComponent().inject(this as ReaderWebViewFragment)
    }
}
