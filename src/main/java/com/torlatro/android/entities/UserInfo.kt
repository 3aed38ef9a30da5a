package com.torlatro.android.entities

import java.math.BigDecimal
import java.util.Locale

/**
 * Describes the current logged in user and any related information to the user's organization,
 * user's role, user's payment types, nature of account etc.
 */
interface UserInfo {

    val publicName: String?
    val organizationUUID: String
    val userUUID: String
    val organizationName: String?
    val username: String?
    val currency: CurrencyId
    val access: Access?
    val organizationSettings: OrganizationSettings?
    val isGetStartedList: Boolean
    /**
     * Must be in "language_COUNTRY" form, because getTerminalLocale reads the first two
     * "_"-separated parts.
     */
    val terminalLocaleString: String

    /**
     * @return the time zone the user account is set to currently
     */
    val timeZoneId: TimeZoneId

    /**
     * @return a list of denominators used for registering cash transactions with the cash register.
     */
    val cashDenominators: List<Long>

    /**
     * @return `true` if this is an owner account, `false` otherwise.
     */
    val isOwnerAccount: Boolean

    /**
     * @return `true` if this user's organization has an open cash register, `false` otherwise.
     */
    val isCashRegisterOpen: Boolean

    /**
     * @return `true` if this user's organization has a cash register, `false` otherwise.
     */
    val hasCashRegister: Boolean

    /**
     * @return `true` if this user is a cash register admin, `false` otherwise.
     */
    val isCashRegisterAdmin: Boolean

    /**
     * @return the organization contact email address or `null` if no email address has been set.
     */
    val emailAddress: String?

    /**
     * @return the user image URL template or `null` if no user image URL template is available for this user account.
     */
    val imageUrlTemplate: String?

    /**
     * @return `true` if this user's organization uses VAT, `false` otherwise.
     */
    val isUsesVat: Boolean

    /**
     * @return the default VAT percentage defined for this user's organization or `null` if none is set.
     */
    val defaultVatPercentage: BigDecimal?

    /**
     * @return a list that defines the allowed VAT percentages for this user.
     */
    val allowedVATPercentages: List<BigDecimal>

    /**
     * @return the tax codes available to this user's organization.
     */
    val availableTaxCodes: List<TaxCode>

    /**
     * @return the default Tax Code used by this user's organization.
     */
    val defaultTaxCode: String?

    /**
     * @return the VAT number defined for this user's organization or `null` if none is set.
     */
    val vatNumber: String?

    /**
     * @return the calling code for the phone number for the country of this user's organization.
     */
    val countryCallingCode: Int

    /**
     * @return a hint to the appropriate denominator to be displayed first in the Cash Register Menu.
     */
    val cashDenominatorRoundingHint: Long

    /**
     * @return the organization country identifier.
     */
    val countryId: CountryId

    /**
     * @return an immutable set of the features in beta.
     */
    val betaFeatures: Set<String>

    /**
     * @return an immutable set of the features that this user has access to.
     */
    val features: Set<String>

    /**
     * @return a map of the manual app events, or `null`.
     */
    val manualAppEvents: Map<String, String>?


    val enabledPaymentTypes: List<PaymentType>
    val taxationMode: TaxationMode?
    val taxationType: TaxationType?
    val refundsEnabled: Boolean?
    var isNeedKyc: Boolean
    var isNeedDocUpload: Boolean
    val isShowAdvance: Boolean
    /**
     * Returned as text, so any numeric use must parse it and handle null.
     */
    val gratuityAmountMaxPercentage: String?
    val terminalLocale: Locale get() {
        // Splits on "_" and drops trailing empty parts, so "sv_SE" gives ["sv", "SE"] and "sv_SE_"
        // gives the same.
        val parts = terminalLocaleString.split(Regex("_")).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Needs at least two parts. "sv" or "sv_" throws ArrayIndexOutOfBoundsException. Parts
        // after the second are ignored, so "en_US_POSIX" gives Locale("en", "US").
        return Locale(parts[0], parts[1])
    }

    /**
     * Implementing this function type lets callers write UserInfo(...) like a constructor without
     * seeing UserInfoImpl.
     */
    companion object : (
        String?, String?, String?, Boolean, TimeZoneId, List<Long>, CurrencyId, Boolean, Boolean, Boolean,
        String?, String?, Boolean, BigDecimal?, List<BigDecimal>, List<TaxCode>, String?, String?, Long, Int,
        String, CountryId, Set<String>, Set<String>, Access?, OrganizationSettings?, String, String, Boolean,
        Boolean, Boolean, List<PaymentType>, Boolean, String?, Map<String, String>?, TaxationMode?,
        TaxationType?, Boolean?
    ) -> UserInfo {
        /**
         * Parameter order differs from the getter order above. Callers pass arguments by position
         * unless they name them.
         */
        override fun invoke(
            publicName:  String?,
            username:  String?,
            organizationName: String?,
            isOwnerAccount:  Boolean,
            timeZoneId:  TimeZoneId,
            cashDenominators:  List<Long>,
            currency:  CurrencyId,
            isCashRegisterOpen:  Boolean,
            hasCashRegister:  Boolean,
            isCashRegisterAdmin: Boolean,
            emailAddress:  String?,
            imageUrlTemplate: String?,
            isUsesVat: Boolean,
            defaultVatPercentage: BigDecimal?,
            allowedVATPercentages: List<BigDecimal>,
            availableTaxCodes: List<TaxCode>,
            defaultTaxCode: String?,
            vatNumber:  String?,
            cashDenominatorRoundingHint: Long,
            countryCallingCode: Int,
            terminalLocaleString: String,
            countryId: CountryId,
            betaFeatures: Set<String>,
            features: Set<String>,
            access:  Access?,
            organizationSettings:  OrganizationSettings?,
            userUUID: String,
            organizationUUID: String,
            isNeedKyc: Boolean,
            isNeedDocUpload: Boolean,
            isShowAdvance: Boolean,
            enabledPaymentTypes: List<PaymentType>,
            isGetStartedList: Boolean,
            gratuityAmountMaxPercentage: String?,
            manualAppEvents: Map<String,String>?,
            taxationMode: TaxationMode?,
            taxationType: TaxationType?,
            refundsEnabled: Boolean?,
        ): UserInfo {
            // Arguments are passed by position, so UserInfoImpl's parameter order must match
            // exactly. Swapping neighbours of the same type, such as userUUID and
            // organizationUUID, still compiles.
            return UserInfoImpl(
                publicName,
                username,
                organizationName,
                isOwnerAccount,
                timeZoneId,
                cashDenominators,
                currency,
                isCashRegisterOpen,
                hasCashRegister,
                isCashRegisterAdmin,
                emailAddress,
                imageUrlTemplate,
                isUsesVat,
                defaultVatPercentage,
                allowedVATPercentages,
                availableTaxCodes,
                defaultTaxCode,
                vatNumber,
                cashDenominatorRoundingHint,
                countryCallingCode,
                terminalLocaleString,
                countryId,
                betaFeatures,
                features,
                access,
                organizationSettings,
                userUUID,
                organizationUUID,
                isNeedKyc,
                isNeedDocUpload,
                isShowAdvance,
                enabledPaymentTypes,
                isGetStartedList,
                gratuityAmountMaxPercentage,
                manualAppEvents,
                taxationMode,
                taxationType,
                refundsEnabled,
            )
        }
    }
}
