/*
 * Carries a currency and an organization name as a Parcelable so the pair can be passed through a
 * Parcel.
 */
package com.torlatro.sdk.feature.qrc.transaction

import android.os.Parcel
import android.os.Parcelable
import java.util.Currency

public class PaymentInfo(public val currency: Currency, public val organization: String) : Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeSerializable(currency)
    parcel.writeString(organization)
  }

  public companion object CREATOR : Parcelable.Creator<PaymentInfo> {

    override fun createFromParcel(parcel: Parcel): PaymentInfo {
      // Reads the fields in the order writeToParcel wrote them, so swapping either side would
      // misread the data.
      return PaymentInfo(parcel.readSerializable() as Currency, parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<out PaymentInfo?> = arrayOfNulls(size)
  }
}
