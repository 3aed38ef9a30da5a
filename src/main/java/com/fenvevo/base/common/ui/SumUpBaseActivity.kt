/*
 * onCreate runs the platform setup first, then the token gate, then the subclass's onSafeCreate.
 * Subclasses put their setup in onSafeCreate rather than onCreate, so that the gate runs before
 * it.
 */
package com.fenvevo.base.common.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenvevo.base.common.R
import com.fenvevo.base.common.di.BaseCommonInjectionManager

/**
 * The base of the merchant screens. A screen that needs a session ([requiresAccessToken], the
 * default) opens only with one; otherwise the expired-token handler takes over. Screens set up their
 * views in [onSafeCreate] and show their steps in the fragment container.
 */
abstract class SumUpBaseActivity : AppCompatActivity() {

    open fun requiresAccessToken(): Boolean = true

    abstract fun onSafeCreate(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = BaseCommonInjectionManager.baseCommonComponent
        if (requiresAccessToken() && !component.accessTokenChecker().hasValidAccessToken()) {
            component.expiredTokenHandler().onTokenExpired(this)
            // Returning here leaves onSafeCreate uncalled, so no content view is set and the
            // screen stays as the handler left it.
            return
        }
        onSafeCreate(savedInstanceState)
    }

    /** Shows [fragment] in the screen's fragment container. */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        // replace removes whatever fragments the container already held.
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
        // With the back stack entry, back restores the previous fragment; without it, the replaced
        // fragment is gone.
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        // commit is asynchronous, so the new fragment is not yet attached when this method
        // returns.
        transaction.commit()
    }
}
