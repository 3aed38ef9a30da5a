package com.altavo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HerePurchase extends Activity implements ServiceConnection  {
	ImageView backButton = null;
    boolean refreshing = false;
    String inAppLabel = "inappHERE";

    private BillingClient billingClient = null;

    private void resetAndStartPurchase(ProductDetails productDetails) {
        lastPurchaseToken = "";
        launchBillingFlow(productDetails);
    }

    public void launchBillingFlow(ProductDetails productDetails) {
        L2.z_2 productParamsList = L2.z_2.F(BillingFlowParams.ProductDetailsParams.a().setProductDetails(productDetails).a());

        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                .b(productParamsList)
                .a();

        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

        if (responseCode.c() != 0) {
            showProducts(responseCode.a(), null);
        }
    }

    static BillingClient getBillingClient(HerePurchase hp) {
        return hp.billingClient;
    }

    static void startPurchase(HerePurchase hp, ProductDetails inProduct) {
        hp.resetAndStartPurchase(inProduct);
    }

    static String lastPurchaseToken = "";
    
    synchronized
    void handlePurchase(Purchase purchase) {
        String newToken = purchase.e();
        if (newToken.equals(lastPurchaseToken)) {
            return;
        }
        lastPurchaseToken = newToken;

        String purchaseToken = newToken;
    	DebugLog.logBreadcrumb("I=PURCH->HANDLE_HERE->" + purchaseToken);

        for (String sku : purchase.c()){
            double creditSofar = AppUtils.parseDoubleOrDefault(0.0, AppUtils.getLoginString("HERECREDIT"));
            DebugLog.logBreadcrumb("I=PURCH->Prod " + sku);
            if(sku.equals("here_1")){
                creditSofar = creditSofar + (double) purchase.f();
            }
            if(sku.equals("here_10")){
                creditSofar = creditSofar + (double) (purchase.f() * 10);
            }
            DebugLog.logBreadcrumb("I=PURCH->HERE " + creditSofar);
            AppUtils.setLoginString("HERECREDIT", "" + creditSofar);
            AppUtils.storeHereCredit("Y", purchaseToken);
        }

  	    N0.b_2 acknowledgePurchaseParams = N0.b_2.b().b(purchase.e()).a();
        N0.c_2 acknowledgePurchaseResponseListener = new N0.c_2() {
            @Override
            public void a(BillingResult responseCode, String result) {
                if (responseCode.c() == 0) {
                    finish();
                }
            }
        };
        billingClient.a(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }
    
    public void showProducts(final String value, final List<ProductDetails> inSkuDetails) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshing = true;

                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.herePurchaseMainLayout);
                mainLayout.removeAllViews(); 

                if (value != null && !value.equals("")) {
                    TextView tv = new TextView(MyApp.getAppContext());
                    tv.setText(value);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, // width
                            ViewGroup.LayoutParams.WRAP_CONTENT); 
                    layoutParams.setMargins(0, 100, 0, 0);
                    tv.setLayoutParams(layoutParams);
                    tv.setTextColor(0xFFFFFF00);
                    tv.setBackgroundColor(0xFF000000);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    mainLayout.addView(tv);
                    refreshing = false;
                    return;
                }

                if (inSkuDetails != null) {
                    for (ProductDetails inSkuDetail : inSkuDetails) {
                        inSkuDetail.d();
                        String currentTitlePrice = inSkuDetail.b().a();
                        String currentTitle = inSkuDetail.a();

                        TextView tv = new TextView(MyApp.getAppContext());
                        tv.setTextColor(0xFFFFFFFF);
                        tv.setBackgroundColor(0xFF000000);
                        tv.setGravity(Gravity.CENTER);
                        tv.setText("------------"); 
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        mainLayout.addView(tv);

                        TextView herePurchaseTextView = new TextView(MyApp.getAppContext());

                        herePurchaseTextView.setTextColor(0xFF00FF00);
                        herePurchaseTextView.setBackgroundColor(0xFF000000);
                        herePurchaseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        herePurchaseTextView.setGravity(Gravity.CENTER);
                        herePurchaseTextView.setText(currentTitle);
                        mainLayout.addView(herePurchaseTextView);
                        herePurchaseTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startPurchase(HerePurchase.this, inSkuDetail);
                            }
                        });
                        TextView buyTextView = new TextView(MyApp.getAppContext());
                        buyTextView.setTextColor(0xFF00FF00);
                        buyTextView.setBackgroundColor(0xFF000000);
                        buyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        buyTextView.setGravity(Gravity.CENTER);
                        buyTextView.setText(currentTitlePrice);
                        mainLayout.addView(buyTextView);
                        buyTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startPurchase(HerePurchase.this, inSkuDetail);
                            }
                        });
                    }
                    TextView tv3 = new TextView(MyApp.getAppContext());
                    tv3.setTextColor(0xFFFFFFFF);
                    tv3.setBackgroundColor(0xFF000000);
                    tv3.setGravity(Gravity.CENTER);
                    tv3.setText("------------"); 
                    tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    mainLayout.addView(tv3);
                }
                refreshing = false;
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.here_purchase);

        backButton = (ImageView) findViewById(R.id.payPointOfSaleBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        MTextView herePurchaseTitleTextView = (MTextView) findViewById(R.id.herePurchaseTitleTextView);
        herePurchaseTitleTextView.setText(AppUtils.getResourceString(R.string.here));


        if (!AppUtils.isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (FareEngine.isStopped) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        N0.g_2 purchasesUpdatedListener = new N0.g_2() {
            @Override
            public void a(BillingResult billingResult,
                                           List purchases) {
                if (billingResult.c() == 0 && purchases != null) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        if (purchase.d() == 1)  {
                            handlePurchase(purchase);
                        }
                        purchase.d();
                    }
                } else if (billingResult.c() == 1) {
                    DebugLog.logBreadcrumb("I=PURCHHERE->CANCELLED");
                    showProducts(billingResult.a(), null);
                } else {
                    DebugLog.logBreadcrumb("I=PURCHHERE->ELSE");
                    showProducts(billingResult.a(), null);
                }
            }};
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.c().b().a();
        billingClient = BillingClient
                .newBuilder(MyApp.getAppContext())
                .c(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .a();
        billingClient.g(new N0.a_2() {
            @Override
            public void a(BillingResult billingResult) {
                // Check billing responsecode result
                if (billingResult.c() != 0)  {
                    showProducts(billingResult.a(), null);
                    return;
                }

                List<String> appHerePurchasedProducts = Arrays.asList(
                        "here_1",
                        "here_10"
                );

                List<QueryProductDetailsParams.Product> appHerePurchases = new ArrayList<>();
                for (String vhpp : appHerePurchasedProducts) {

                    QueryProductDetailsParams.Product PRODUCTHERE =
                            QueryProductDetailsParams.Product.a().b(vhpp).c("inapp").a();
                    appHerePurchases.add(PRODUCTHERE);

                }
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.a().setProductList(appHerePurchases).a();

                getBillingClient(HerePurchase.this).queryProductDetailsAsync(queryProductDetailsParams, new N0.e_2() {
                    @Override
                    public void a(BillingResult billingResult, QueryProductDetailsResult productDetailsList) {
                        showProducts(null, productDetailsList.a());
                    }
                });
            }

            @Override
            public void b() {
                    finish();
                    return;
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.b();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onPause() {
        super.onPause();

        DebugLog.logBreadcrumb("I=backgroundinApp");

    }

    @Override
    public void onResume() {
        super.onResume();

        billingClient.f(N0.h_2.a().b("inapp").a(), new N0.f_2() {
            @Override
            public void a(BillingResult billingResult, List purchasesList) {
                if (billingResult.c() == 0 && purchasesList != null) {
                    for (Purchase purchase : (List<Purchase>) purchasesList) {
                        if (purchase.d() == 1) {
                            handlePurchase(purchase);
                        }
                        purchase.d();
                    }
                }
            }
        });
    }


}
