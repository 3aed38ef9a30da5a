/*
 * Decides whether login goes through the auth library, based on the app config and the register's
 * SSO flag.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.models.AffiliateModel;

import javax.inject.Inject;

/**
 * Whether the login goes through the auth library (browser login, token refresh) rather than the
 * old login with credentials and an access token: everywhere but on the register, where its SSO
 * feature flag decides.
 */
public class IdentityAuthLoginToggle {

    private final ConfigProvider configProvider;

    private final RegisterSsoFeatureFlag registerSsoFeatureFlag;

    @Inject
    public IdentityAuthLoginToggle(ConfigProvider configProvider, IdentityPreferencesManager identityPreferencesManager,
            AffiliateModel affiliateModel, RegisterSsoFeatureFlag registerSsoFeatureFlag) {
        this.configProvider = configProvider;
        this.registerSsoFeatureFlag = registerSsoFeatureFlag;
    }

    public boolean isEnabled() {
        // The flag is read only on the register; any other app gets true at once. Example: a
        // register app with the flag off gets false, so it uses the old credential login.
        return !configProvider.isRegisterApp() || registerSsoFeatureFlag.isEnabled();
    }
}
