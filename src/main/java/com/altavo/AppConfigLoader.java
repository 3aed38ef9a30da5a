/*
 * Fetches the app configuration from a URL and copies selected fields into stored login strings
 * through AppUtils. When the response's status flag is on, it stores map, login-option, language,
 * currency, country and link settings, resets the cached settings, reapplies the locale, and then
 * either switches to the maintenance screen or downloads the logo. An empty response, or a failed
 * status without an isAppUpdate value of "true", shows a try-again dialog on the UI thread. Any
 * exception thrown inside the try block is swallowed.
 */
package com.altavo;

public class AppConfigLoader implements java.lang.Runnable{

    /**
     * Target of the postRequest call; it is set once by the constructor.
     */
    String configUrl;

    public AppConfigLoader(String url)
    {
        configUrl=url;
    }

    public void run()
    {
        // This call sits before the try block, so an exception from postRequest propagates out of
        // run instead of being swallowed.
        String response= AppUtils.postRequest(configUrl);
        try{

           // Both null and "" count as a failed fetch and lead to the try-again dialog in the
           // outer else branch.
           if(response!=null&&!response.equals("")) {
               String jsonString = response;

               if (AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, jsonString)) {
                   AppUtils.setLoginString(AppConstants.MAPS_BY_HERE_KEY,AppUtils.getJsonValue("MAPS_BY_HERE",jsonString));

                   // Each of these three keys joins the MAPS_BY_HERE_KEY constant, a fixed infix
                   // and the app key. The same string serves as the JSON field name that is read
                   // and as the storage key that is written.
                   String endpoint=AppConstants.MAPS_BY_HERE_KEY+"_ACCESSKEY_"+ AppUtils.getAppKey();
                   String password=AppConstants.MAPS_BY_HERE_KEY+"_SECRETKEY_"+ AppUtils.getAppKey();
                   String mapkey=AppConstants.MAPS_BY_HERE_KEY+"_RESTAPI_"+ AppUtils.getAppKey();

                     AppUtils.setLoginString(endpoint, AppUtils.getJsonValue(endpoint, jsonString));
                     AppUtils.setLoginString(password, AppUtils.getJsonValue(password, jsonString));

                     AppUtils.setLoginString(mapkey, AppUtils.getJsonValue(mapkey, jsonString));

                   AppUtils.setLoginString(AppConstants.FACEBOOK_APP_ID_KEY,AppUtils.getJsonValue("FACEBOOK_APP_ID",jsonString));
                   AppUtils.setLoginString(AppConstants.LINK_FORGET_PASS_KEY,AppUtils.getJsonValue("LINK_FORGET_PASS_PAGE_DRIVER",jsonString));
                   AppUtils.setLoginString(AppConstants.LINK_SIGN_UP_KEY,AppUtils.getJsonValue("LINK_SIGN_UP_PAGE_DRIVER",jsonString));

                   AppUtils.setLoginString(AppConstants.GOOGLE_SENDER_ID_KEY,AppUtils.getJsonValue("GOOGLE_SENDER_ID",jsonString));
                   AppUtils.setLoginString(AppConstants.MOBILE_VERIFICATION_ENABLE_KEY,AppUtils.getJsonValue("MOBILE_VERIFICATION_ENABLE",jsonString));

                   AppUtils.setLoginString(AppConstants.LIST_CURRENCY_KEY,AppUtils.getJsonValue("LIST_CURRENCY",jsonString));
                   // Nested lookup: DefaultLanguageValues is read as a JSON string first, and
                   // vGMapLangCode is then read from inside it.
                   AppUtils.setLoginString(AppConstants.GOOGLE_MAP_LANGUAGE_CODE_KEY,AppUtils.getJsonValue("vGMapLangCode",AppUtils.getJsonValue("DefaultLanguageValues",jsonString)));
                   AppUtils.setLoginString(AppConstants.REFERRAL_SCHEME_ENABLE_KEY,AppUtils.getJsonValue("REFERRAL_SCHEME_ENABLE",jsonString));
                   AppUtils.setLoginString(AppConstants.SITE_TYPE_KEY,AppUtils.getJsonValue("SITE_TYPE",jsonString));
                   AppUtils.setLoginString(AppConstants.REFERRAL_SCHEME_ENABLE_KEY,AppUtils.getJsonValue("REFERRAL_SCHEME_ENABLE",jsonString));

                   String lbls=AppUtils.getJsonValue("LanguageLabels",jsonString);

                   // The labels are stored only when non-empty, so a missing LanguageLabels field
                   // leaves the previously stored labels in place.
                   if(lbls!=null&&!lbls.isEmpty())
                    AppUtils.setLoginString(AppConstants.LANGUAGE_LABELS_KEY, lbls);

                   AppUtils.setLoginString(AppConstants.LIST_LANGUAGES_KEY,AppUtils.getJsonValue("LIST_LANGUAGES",jsonString));
                   AppUtils.setLoginString(AppConstants.LANGUAGE_TYPE_KEY,AppUtils.getJsonValue("eType",AppUtils.getJsonValue("DefaultLanguageValues",jsonString)));
                   AppUtils.setLoginString(AppConstants.LANGUAGE_CODE_KEY,AppUtils.getJsonValue("vCode",AppUtils.getJsonValue("DefaultLanguageValues",jsonString)));
                   AppUtils.setLoginString(AppConstants.LANGUAGE_TITLE_KEY,AppUtils.getJsonValue("vTitle",AppUtils.getJsonValue("DefaultLanguageValues",jsonString)));

                   // Reset after the stores above, so neither the cached settings object nor its
                   // text holds values from before this update.
                   AppUtils.settingsCache=null;
                   AppUtils.cachedSettingsText ="";

                     // The currency name is written only when none is stored yet, so an existing
                     // name is kept across config refreshes.
                     if(AppUtils.getLoginString(AppConstants.CURRENCY_NAME_KEY).equalsIgnoreCase(""))
                        AppUtils.setLoginString(AppConstants.CURRENCY_NAME_KEY,AppUtils.getJsonValue("vName",AppUtils.getJsonValue("DefaultCurrencyValues",jsonString)));

                   AppUtils.setLoginString(AppConstants.FACEBOOK_LOGIN_KEY,AppUtils.getJsonValue("FACEBOOK_LOGIN",jsonString));
                    AppUtils.setLoginString(AppConstants.GOOGLE_LOGIN_KEY,AppUtils.getJsonValue("GOOGLE_LOGIN",jsonString));
                     AppUtils.setLoginString(AppConstants.TWITTER_LOGIN_KEY,AppUtils.getJsonValue("TWITTER_LOGIN",jsonString));

                     AppUtils.setLoginString(AppConstants.DEFAULT_COUNTRY_KEY,AppUtils.getJsonValue("vDefaultCountry",jsonString));
                     AppUtils.setLoginString(AppConstants.DEFAULT_COUNTRY_CODE_KEY,AppUtils.getJsonValue("vDefaultCountryCode",jsonString));
                     AppUtils.setLoginString(AppConstants.DEFAULT_PHONE_CODE_KEY,AppUtils.getJsonValue("vDefaultPhoneCode",jsonString));
                     AppUtils.setLoginString("APPLOGO",AppUtils.getJsonValue("APPLOGO",jsonString));


                 // Runs after the language type, code and title above have been stored.
                 AppUtils.applyLocale(MyApp.getAppContext());

                 // Compared case-insensitively with "Yes". On a match, the maintenance screen
                 // replaces the current activity and run returns before the logo download.
                 if(AppUtils.getJsonValue("SERVER_MAINTENANCE_ENABLE",jsonString).equalsIgnoreCase("Yes"))
                 {
                     // Starting and finishing activities is posted to the UI thread, because run
                     // itself may execute on another thread.
                     AppUtils.getActivity().runOnUiThread(new Runnable() {

                         @Override
                         public void run() {

                             ActivityNavigator navigator=new ActivityNavigator(AppUtils.getActivity());
                             navigator.startActivityNewTask(MaintenanceActivity.class);
                             AppUtils.getActivity().finish();
                         }
                     });

                 return;
                 }

                 // The fleet's logo, when the config names one, is downloaded on this thread.
                 if(AppUtils.getAppLogo()!=null)
                     new LogoDownloader(AppUtils.getAppLogo(),"OWNLOGO").run();

               }
               else
               {
                  // The dialog shows when isAppUpdate is blank or anything other than exactly
                  // "true". When it is "true", this branch shows nothing.
                  if(AppUtils.getJsonValue("isAppUpdate",jsonString).trim().equals("") || !AppUtils.getJsonValue("isAppUpdate",jsonString).equals("true"))
                  {
                      AppUtils.getActivity().runOnUiThread(new Runnable() {

                          @Override
                          public void run() {
                              AppUtils.showTryAgainDialog(MyApp.getCurrentActivity());
                          }
                      });
                  }
               }
           }
           else{

               // An empty or null response gets the same try-again dialog as a failed status.
               AppUtils.getActivity().runOnUiThread(new Runnable() {

                   @Override
                   public void run() {
                       AppUtils.showTryAgainDialog(MyApp.getCurrentActivity());
                   }
               });

           }

        }


        catch(Exception e){}
    }

}
