/*
 * Turns a UserInfoShadow with nullable fields into a UserInfo entity, replacing missing flags,
 * amounts and lists with defaults. Nested tax codes, access and organization settings are
 * converted by the sub-mappers held in the constructor. Payment type strings are resolved against
 * the PaymentType entries directly in map.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.PaymentType
import com.torlatro.android.entities.UserInfo

/**
 * Each sub-mapper defaults to a new instance, so this can be built with no arguments or with
 * mappers passed in by the caller.
 */
internal class UserInfoMapper(
    private val taxCodeMapper: TaxCodeMapper = TaxCodeMapper(),
    private val accessMapper: AccessMapper = AccessMapper(),
    private val organizationSettingsMapper: OrganizationSettingsMapper =
        OrganizationSettingsMapper(),
) {

    /**
     * Missing booleans become false, numeric hints 0, currency USD and lists empty.
     * terminalLocale, countryId and organizationUUID must be present, or the !! throws
     * NullPointerException. countryId must exactly equal a CountryId constant name, since valueOf
     * throws IllegalArgumentException otherwise. VAT values pass through Double, so a value of 20
     * becomes BigDecimal 20.0. Each enabled payment type string is matched against
     * PaymentType.value, and a string with no match becomes UNKNOWN, so the output list keeps the
     * input's length and order.
     */
    fun map(from: UserInfoShadow): UserInfo =
        UserInfo(
            publicName = from.publicName,
            username = from.username,
            organizationName = from.organizationName,
            isOwnerAccount = from.isOwnerAccount ?: false,
            timeZoneId = from.timeZoneId,
            cashDenominators = from.cashDenominators.orEmpty(),
            currency = from.currency ?: CurrencyId.USD,
            isCashRegisterOpen = from.isCashRegisterOpen ?: false,
            hasCashRegister = from.hasCashRegister ?: false,
            isCashRegisterAdmin = from.isCashRegisterAdmin ?: false,
            emailAddress = from.emailAddress,
            imageUrlTemplate = from.imageUrlTemplate,
            isUsesVat = from.isUsesVat ?: false,
            defaultVatPercentage = (from.defaultVatPercentage ?: 0.0).toBigDecimal(),
            allowedVATPercentages =
                from.allowedVATPercentages?.map { it.toDouble().toBigDecimal() }.orEmpty(),
            availableTaxCodes = from.availableTaxCodes?.map { taxCodeMapper.map(it) }.orEmpty(),
            defaultTaxCode = from.defaultTaxCode,
            vatNumber = from.vatNumber,
            cashDenominatorRoundingHint = from.cashDenominatorRoundingHint ?: 0L,
            countryCallingCode = from.countryCallingCode ?: 0,
            terminalLocaleString = from.terminalLocale!!,
            countryId = from.countryId!!.let(CountryId::valueOf),
            betaFeatures = from.betaFeatures.orEmpty(),
            features = from.features.orEmpty(),
            access = from.access?.let { accessMapper.map(it) },
            organizationSettings =
                from.organizationSettings?.let { organizationSettingsMapper.map(it) },
            userUUID = from.userUUID,
            organizationUUID = from.organizationUUID!!,
            isNeedKyc = from.isNeedKyc ?: false,
            isNeedDocUpload = from.isNeedDocUpload ?: false,
            isShowAdvance = from.isShowAdvance ?: false,
            enabledPaymentTypes =
                from.enabledPaymentTypes.orEmpty().map { type ->
                    PaymentType.entries.firstOrNull { it.value == type } ?: PaymentType.UNKNOWN
                },
            isGetStartedList = from.isGetStartedList ?: false,
            gratuityAmountMaxPercentage = from.gratuityAmountMaxPercentage,
            manualAppEvents = from.manualAppEvents,
            taxationMode = from.taxationMode,
            taxationType = from.taxationType,
            refundsEnabled = from.refundsEnabled,
        )
}
