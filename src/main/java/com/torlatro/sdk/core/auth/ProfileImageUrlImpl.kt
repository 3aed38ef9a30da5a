/*
 * Builds three image URLs by replacing each "[size]" in the template with l, m or s.
 */
package com.torlatro.sdk.core.auth

internal data class ProfileImageUrlImpl(
    private val template: String
) : User.ProfileImageUrl {
    override val large: String = template.replace("[size]", "l")
    override val medium: String = template.replace("[size]", "m")
    override val small: String = template.replace("[size]", "s")
}
