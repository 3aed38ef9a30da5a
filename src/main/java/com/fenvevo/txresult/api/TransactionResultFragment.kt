package com.fenvevo.txresult.api

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * A transaction result screen, as [TxResultApi] hands it out; the host shows it and hears its
 * events through [TxResultApi.registerEventCallback].
 */
abstract class TransactionResultFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId)
