package com.altavo;

/**
 * Fetches configuration from configUrl and copies its fields into login details. UI work is posted
 * with runOnUiThread, so this is meant for a background thread.
 */
public class AppConfigLoader implements java.lang.Runnable{

    String configUrl;

    public AppConfigLoader(String url)
    {
        configUrl=url;
    }

    public void run()
    {
        // A null or empty response goes straight to the try-again dialog.
        String response= AppUtils.postRequest(configUrl);
        try{

           if(response!=null&&!response.equals("")) {
               String jsonString = response;

               // With the ACTION_KEY flag on, the response is read as configuration. Otherwise
               // only isAppUpdate is checked.
               if (AppUtils.isJsonFlagOn(AppConstants.ACTION_KEY, jsonString)) {
                   AppUtils.putLoginDetail(AppConstants.MAPS_BY_HERE_KEY,AppUtils.getJsonStringFromText("MAPS_BY_HERE",jsonString));

                   // These three names are built from the app key. Each name is both the JSON
                   // field that is read and the key it is stored under.
                   String endpoint=AppConstants.MAPS_BY_HERE_KEY+"_ACCESSKEY_"+ AppUtils.getAppKey();
                   String password=AppConstants.MAPS_BY_HERE_KEY+"_SECRETKEY_"+ AppUtils.getAppKey();
                   String mapkey=AppConstants.MAPS_BY_HERE_KEY+"_RESTAPI_"+ AppUtils.getAppKey();

                     AppUtils.putLoginDetail(endpoint, AppUtils.getJsonStringFromText(endpoint, jsonString));
                     AppUtils.putLoginDetail(password, AppUtils.getJsonStringFromText(password, jsonString));

                     AppUtils.putLoginDetail(mapkey, AppUtils.getJsonStringFromText(mapkey, jsonString));

                   AppUtils.putLoginDetail(AppConstants.FACEBOOK_APP_ID_KEY,AppUtils.getJsonStringFromText("FACEBOOK_APP_ID",jsonString));
                   AppUtils.putLoginDetail(AppConstants.LINK_FORGET_PASS_KEY,AppUtils.getJsonStringFromText("LINK_FORGET_PASS_PAGE_DRIVER",jsonString));
                   AppUtils.putLoginDetail(AppConstants.LINK_SIGN_UP_KEY,AppUtils.getJsonStringFromText("LINK_SIGN_UP_PAGE_DRIVER",jsonString));

                   AppUtils.putLoginDetail(AppConstants.GOOGLE_SENDER_ID_KEY,AppUtils.getJsonStringFromText("GOOGLE_SENDER_ID",jsonString));
                   AppUtils.putLoginDetail(AppConstants.MOBILE_VERIFICATION_ENABLE_KEY,AppUtils.getJsonStringFromText("MOBILE_VERIFICATION_ENABLE",jsonString));

                   AppUtils.putLoginDetail(AppConstants.LIST_CURRENCY_KEY,AppUtils.getJsonStringFromText("LIST_CURRENCY",jsonString));
                   // The map language code, and the language type, code and title below, come from
                   // the nested DefaultLanguageValues object.
                   AppUtils.putLoginDetail(AppConstants.GOOGLE_MAP_LANGUAGE_CODE_KEY,AppUtils.getJsonStringFromText("vGMapLangCode",AppUtils.getJsonStringFromText("DefaultLanguageValues",jsonString)));
                   AppUtils.putLoginDetail(AppConstants.REFERRAL_SCHEME_ENABLE_KEY,AppUtils.getJsonStringFromText("REFERRAL_SCHEME_ENABLE",jsonString));
                   AppUtils.putLoginDetail(AppConstants.SITE_TYPE_KEY,AppUtils.getJsonStringFromText("SITE_TYPE",jsonString));
                   AppUtils.putLoginDetail(AppConstants.REFERRAL_SCHEME_ENABLE_KEY,AppUtils.getJsonStringFromText("REFERRAL_SCHEME_ENABLE",jsonString));

                   String lbls=AppUtils.getJsonStringFromText("LanguageLabels",jsonString);

                   // Labels are stored only when present, so an empty value keeps the labels
                   // already stored.
                   if(lbls!=null&&!lbls.isEmpty())
                    AppUtils.putLoginDetail(AppConstants.LANGUAGE_LABELS_KEY, lbls);

                   AppUtils.putLoginDetail(AppConstants.LIST_LANGUAGES_KEY,AppUtils.getJsonStringFromText("LIST_LANGUAGES",jsonString));
                   AppUtils.putLoginDetail(AppConstants.LANGUAGE_TYPE_KEY,AppUtils.getJsonStringFromText("eType",AppUtils.getJsonStringFromText("DefaultLanguageValues",jsonString)));
                   AppUtils.putLoginDetail(AppConstants.LANGUAGE_CODE_KEY,AppUtils.getJsonStringFromText("vCode",AppUtils.getJsonStringFromText("DefaultLanguageValues",jsonString)));
                   AppUtils.putLoginDetail(AppConstants.LANGUAGE_TITLE_KEY,AppUtils.getJsonStringFromText("vTitle",AppUtils.getJsonStringFromText("DefaultLanguageValues",jsonString)));

                   // The cached settings are reset only after all the writes above.
                   AppUtils.settingsCache=null;
                   AppUtils.cachedSettingsText ="";

                     // The server's currency name fills only an empty value, so a currency name
                     // already stored is kept.
                     if(AppUtils.getLoginString(AppConstants.CURRENCY_NAME_KEY).equalsIgnoreCase(""))
                        AppUtils.putLoginDetail(AppConstants.CURRENCY_NAME_KEY,AppUtils.getJsonStringFromText("vName",AppUtils.getJsonStringFromText("DefaultCurrencyValues",jsonString)));

                   AppUtils.putLoginDetail(AppConstants.FACEBOOK_LOGIN_KEY,AppUtils.getJsonStringFromText("FACEBOOK_LOGIN",jsonString));
                    AppUtils.putLoginDetail(AppConstants.GOOGLE_LOGIN_KEY,AppUtils.getJsonStringFromText("GOOGLE_LOGIN",jsonString));
                     AppUtils.putLoginDetail(AppConstants.TWITTER_LOGIN_KEY,AppUtils.getJsonStringFromText("TWITTER_LOGIN",jsonString));

                     AppUtils.putLoginDetail(AppConstants.DEFAULT_COUNTRY_KEY,AppUtils.getJsonStringFromText("vDefaultCountry",jsonString));
                     AppUtils.putLoginDetail(AppConstants.DEFAULT_COUNTRY_CODE_KEY,AppUtils.getJsonStringFromText("vDefaultCountryCode",jsonString));
                     AppUtils.putLoginDetail(AppConstants.DEFAULT_PHONE_CODE_KEY,AppUtils.getJsonStringFromText("vDefaultPhoneCode",jsonString));


                 // Applied after the language keys are stored, so it uses the new code.
                 AppUtils.applyLocale(MyApp.getAppContext());

                 // In maintenance mode, MaintenanceActivity opens as a new task, the current
                 // activity finishes, and the rest of this method is skipped.
                 if(AppUtils.getJsonStringFromText("SERVER_MAINTENANCE_ENABLE",jsonString).equalsIgnoreCase("Yes"))
                 {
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

               }
               else
               {
                  // When the flag is off, the try-again dialog shows unless isAppUpdate is exactly
                  // "true".
                  if(AppUtils.getJsonStringFromText("isAppUpdate",jsonString).trim().equals("") || !AppUtils.getJsonStringFromText("isAppUpdate",jsonString).equals("true"))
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
