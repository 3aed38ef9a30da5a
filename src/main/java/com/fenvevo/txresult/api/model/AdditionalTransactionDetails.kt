package com.fenvevo.txresult.api.model

import android.os.Parcelable

/**
 * What the success screen shows beside the amount: the cash given and its change, or the tip.
 */
interface AdditionalTransactionDetails : Parcelable
