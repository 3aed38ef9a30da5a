/*
 * Outcomes of an organization activation request: Activating carries an ack string, and the other
 * four are fixed failure cases without data.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcActivateOrganizationResult {
    internal class Activating(val ack: String) : QrcActivateOrganizationResult()
    internal object InvalidInputFormat : QrcActivateOrganizationResult()
    internal object FeatureNotEnabled : QrcActivateOrganizationResult()
    internal object SellerDataError : QrcActivateOrganizationResult()
    internal object BackendError : QrcActivateOrganizationResult()
}
