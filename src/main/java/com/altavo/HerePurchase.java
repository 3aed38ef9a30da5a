/*
 * Sells the two consumable in-app products "here_1" and "here_10" through Google Play Billing and
 * adds what is bought to a stored credit count. onCreate builds the BillingClient and connects;
 * once setup succeeds it queries product details, and showProducts turns them into tappable rows.
 * A tap goes through startPurchase and resetAndStartPurchase to launchBillingFlow. Completed
 * purchases come back through the purchases-updated listener and the onResume query, and both feed
 * handlePurchase. handlePurchase credits the stored total, then consumes the purchase and closes
 * the activity when the consume succeeds. Any billing error replaces the rows with a single
 * message through showProducts.
 */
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
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HerePurchase extends Activity implements ServiceConnection  {
	ImageView backButton = null;
    boolean refreshing = false;
    String inAppLabel = "inappHERE";

    /**
     * Stays null until onCreate builds it; onResume dereferences it and relies on the lifecycle
     * running onCreate first.
     */
    private BillingClient billingClient = null;

    /**
     * Clears the duplicate guard so the next purchase delivered is handled even if its token
     * equals the last one processed.
     */
    private void resetAndStartPurchase(ProductDetails productDetails) {
        lastPurchaseToken = "";
        launchBillingFlow(productDetails);
    }

    public void launchBillingFlow(ProductDetails productDetails) {
        // Each flow buys exactly one product.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParamsList)
                .build();

        // Only reachable from rows that showProducts draws after setup and the details query
        // succeeded, so the client is connected by then.
        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

        // Response code 0 is the library's OK; any other code replaces the product rows with the
        // debug message.
        if (responseCode.getResponseCode() != 0) {
            showProducts(responseCode.getDebugMessage(), null);
        }
    }

    /**
     * Static accessors let the anonymous listener and click classes reach the client and start a
     * purchase through an explicit activity reference.
     */
    static BillingClient getBillingClient(HerePurchase hp) {
        return hp.billingClient;
    }

    static void startPurchase(HerePurchase hp, ProductDetails inProduct) {
        hp.resetAndStartPurchase(inProduct);
    }

    /**
     * Static, so the token survives across instances of this activity in the same process. It
     * blocks a purchase that arrives both through the updated listener and the onResume query from
     * being credited twice.
     */
    static String lastPurchaseToken = "";
    
    /**
     * Synchronizing on the instance keeps the token check and the token update together for
     * callbacks on this activity.
     */
    synchronized
    void handlePurchase(Purchase purchase) {
        String newToken = purchase.getPurchaseToken();
        if (newToken.equals(lastPurchaseToken)) {
            return;
        }
        lastPurchaseToken = newToken;

        String purchaseToken = newToken;
    	DebugLog.logBreadcrumb("I=PURCH->HANDLE_HERE->" + purchaseToken);

        for (String sku : purchase.getProducts()){
            // The stored credit is re-read and written back on each pass, so several products in
            // one purchase add up. For example, stored "3.0" plus here_10 at quantity 2 gives 3.0
            // + 20 = 23.0, saved as "23.0". The default passed for the parse is 0.0.
            double creditSofar = AppUtils.parseDoubleOrDefault(0.0, AppUtils.getLoginString("HERECREDIT"));
            DebugLog.logBreadcrumb("I=PURCH->Prod " + sku);
            if(sku.equals("here_1")){
                creditSofar = creditSofar + (double) purchase.getQuantity();
            }
            if(sku.equals("here_10")){
                // The quantity is multiplied as an int before widening to double.
                creditSofar = creditSofar + (double) (purchase.getQuantity() * 10);
            }
            DebugLog.logBreadcrumb("I=PURCH->HERE " + creditSofar);
            AppUtils.setLoginString("HERECREDIT", "" + creditSofar);
            // Runs once per product, always with the same purchase token. An unrecognised product
            // id still rewrites the unchanged credit and reaches this call.
            AppUtils.storeHereCredit("Y", purchaseToken);
        }

  	    // Consuming makes the product buyable again. The activity closes only when the consume
  	    // returns OK; otherwise it stays open. An unconsumed purchase can come back from the
  	    // onResume query, and the static token then stops it being credited again.
  	    ConsumeParams acknowledgePurchaseParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener acknowledgePurchaseResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult responseCode, String result) {
                if (responseCode.getResponseCode() == 0) {
                    finish();
                }
            }
        };
        billingClient.consumeAsync(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }
    
    /**
     * A non-empty message takes precedence over the list. Billing callbacks call this method, so
     * the views are changed only inside runOnUiThread.
     */
    public void showProducts(final String value, final List<ProductDetails> inSkuDetails) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshing = true;

                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.herePurchaseMainLayout);
                // Every call replaces the previous contents instead of appending to them.
                mainLayout.removeAllViews(); 

                // An error message is shown alone in yellow, and the method returns before any
                // product rows are drawn.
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

                // A null list with no message leaves the layout empty.
                if (inSkuDetails != null) {
                    for (ProductDetails inSkuDetail : inSkuDetails) {
                        inSkuDetail.getProductId();
                        // The price comes from the one-time offer because the products are queried
                        // as "inapp".
                        String currentTitlePrice = inSkuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        String currentTitle = inSkuDetail.getTitle();

                        TextView tv = new TextView(MyApp.getAppContext());
                        tv.setTextColor(0xFFFFFFFF);
                        tv.setBackgroundColor(0xFF000000);
                        tv.setGravity(Gravity.CENTER);
                        // A separator goes before each product and one more after the loop. Two
                        // products give: separator, title, price, separator, title, price,
                        // separator.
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
                        // The title and the price both start the purchase of the same product.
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


        // The screen may rotate only when rotation is allowed and FareEngine.isStopped is true; in
        // every other case the orientation is locked.
        if (!AppUtils.isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (FareEngine.isStopped) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        // Receives the results of the flows launched by launchBillingFlow.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List purchases) {
                // Only PURCHASED purchases are handled here; pending ones are skipped and can be
                // picked up later by the onResume query.
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)  {
                            handlePurchase(purchase);
                        }
                        purchase.getPurchaseState();
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    DebugLog.logBreadcrumb("I=PURCHHERE->CANCELLED");
                    showProducts(billingResult.getDebugMessage(), null);
                } else {
                    DebugLog.logBreadcrumb("I=PURCHHERE->ELSE");
                    showProducts(billingResult.getDebugMessage(), null);
                }
            }};
        // One-time products are the only pending-purchase type enabled.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient = BillingClient
                .newBuilder(MyApp.getAppContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
        // The connection is asynchronous, and product details are queried only after setup reports
        // OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Check billing responsecode result
                if (billingResult.getResponseCode() != 0)  {
                    showProducts(billingResult.getDebugMessage(), null);
                    return;
                }

                // These ids must match the ones handlePurchase credits.
                List<String> appHerePurchasedProducts = Arrays.asList(
                        "here_1",
                        "here_10"
                );

                List<QueryProductDetailsParams.Product> appHerePurchases = new ArrayList<>();
                for (String vhpp : appHerePurchasedProducts) {

                    QueryProductDetailsParams.Product PRODUCTHERE =
                            QueryProductDetailsParams.Product.newBuilder().setProductId(vhpp).setProductType("inapp").build();
                    appHerePurchases.add(PRODUCTHERE);

                }
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(appHerePurchases).build();

                // The response code is not checked; a null list reaches showProducts and leaves
                // the layout empty.
                getBillingClient(HerePurchase.this).queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        showProducts(null, productDetailsList);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                    finish();
                    return;
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Releases the billing connection opened in onCreate.
            billingClient.endConnection();
        }
    }

    /**
     * These ServiceConnection callbacks do nothing; billing uses the BillingClient state listener
     * instead.
     */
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

        // Picks up purchases that finished while the activity was in the background or were left
        // unconsumed, and passes them through the same duplicate-guarded handlePurchase. A failed
        // query is ignored without any message.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList) {
                if (billingResult.getResponseCode() == 0 && purchasesList != null) {
                    for (Purchase purchase : (List<Purchase>) purchasesList) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);
                        }
                        purchase.getPurchaseState();
                    }
                }
            }
        });
    }


}
