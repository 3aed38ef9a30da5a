/*
 * Carries OAuth access and refresh tokens with their expiry date and scopes, and makes them
 * Parcelable so Android can pass them in a Parcel. writeToParcel and the Parcel constructor must
 * use the same field order.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class OAuthTokens(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expirationDate: Date = Date(Date().time - 1000),
    val scopes: List<String> = listOf())
  : Parcelable {

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(accessToken)
    dest.writeString(refreshToken)
    dest.writeSerializable(expirationDate)
    dest.writeStringList(scopes)
  }

  /**
   * A null date reads back as the current time and a null scope list reads back as empty. This
   * differs from the default expiry, which is one second before construction.
   */
  constructor(parcel: Parcel) : this(parcel.readString(),
          parcel.readString(),
          parcel.readSerializable() as Date? ?: Date(),
          parcel.createStringArrayList() ?: emptyList())

  companion object CREATOR : Parcelable.Creator<OAuthTokens> {

    override fun createFromParcel(parcel: Parcel) = OAuthTokens(parcel)

    override fun newArray(size: Int): Array<OAuthTokens?> = arrayOfNulls(size)
  }
}
