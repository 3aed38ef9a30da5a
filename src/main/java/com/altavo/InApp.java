/*
 * Sells trip packs through Google Play Billing and credits the bought trips to a stored counter.
 * onCreate builds a BillingClient, connects it, queries the three trip products and hands them to
 * showProductList, which rebuilds the screen with a clickable title and price row per product. A
 * tap starts the purchase flow, and finished purchases reach handlePurchase either through the
 * purchases-updated listener or through the purchase query made on every onResume. handlePurchase
 * adds the trips to the "NUMBEROFTRIPSLEFT" login string, refreshes the trips view and then
 * consumes the purchase. The static lastPurchaseToken makes the second of those two paths skip a
 * purchase the first one already credited.
 */
package com.altavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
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
import java.util.Iterator;
import java.util.List;

public class InApp extends Activity implements ServiceConnection
{
    /**
     * Points at the trips label made by the latest showProductList call; handlePurchase writes the
     * new count into it.
     */
    public TextView tripsView = null;
    private BillingClient billingClient = null;
    /**
     * Set to true while showProductList rebuilds the layout and back to false when that rebuild
     * ends on either branch.
     */
    boolean updating = false;
    String productType = "inapp";
    ArrayList productList = null;
    ArrayList purchaseList = null;
    // Token of the purchase handled last, so repeated callbacks for it are skipped
    static String lastPurchaseToken = "";
    ImageView backButton;
    Context context;

    /**
     * Credits one purchase, then consumes it. The method is synchronized, so the token check and
     * update are not interleaved between overlapping calls on this activity. A token that equals
     * lastPurchaseToken returns at once, so the same purchase reported by both the update listener
     * and the resume query is counted once. The stored count is read again for each product, so
     * each product adds to the value saved for the one before it. Example: 40 trips stored,
     * quantity 2 of trips_250 gives 40 + 2 * 250 = 540, saved as "540".
     */
    synchronized void handlePurchase(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        boolean same = purchaseToken.equals(InApp.lastPurchaseToken);
        if (same) {
            return;
        }
        InApp.lastPurchaseToken = purchaseToken;
        String orderId = purchase.getOrderId();
        DebugLog.logBreadcrumb("I=PURCH->HANDLE->" + purchaseToken);

        int j = 0;

        Iterator sit = purchase.getProducts().iterator();
        // The loop runs once per product id. When the iterator is empty it consumes the purchase
        // and breaks, so the consume always comes after every product has been credited.
        do {
            if (sit.hasNext()) {
                String sku = (String) sit.next();
                // parseIntOrDefault is given 0 as its first argument, which appears to be the
                // fallback count when the stored string is missing or not a number.
                j = AppUtils.parseIntOrDefault(0, AppUtils.getLoginString("NUMBEROFTRIPSLEFT"));
                DebugLog.logBreadcrumb("I=PURCH->Prod " + sku);
                // Ids other than the three trip products add nothing, but the unchanged count is
                // still saved and stored.
                if (sku.equals("trips_250")) {
                    int x = purchase.getQuantity() * 250;
                    j += x;
                }
                if (sku.equals("trips_1000")) {
                    int x = purchase.getQuantity() * 1000;
                    j += x;
                }
                if (sku.equals("trips_100")) {
                    int x = purchase.getQuantity() * 100;
                    j += x;
                }
                DebugLog.logBreadcrumb("I=PURCH->Trips " + j);
                AppUtils.setLoginString("NUMBEROFTRIPSLEFT", "" + j);
                AppUtils.storeTripsLeft(purchaseToken, orderId);
                SpannableString spannableString = AltaVoActivity.getTripsLeftText();
                tripsView.setText(spannableString);

            } else {
                // Consuming the one-time purchase lets the same product be bought again. On a
                // result code of 0 (OK) the activity closes. On any other code it stays open.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == 0) {
                            finish();
                        }
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
                break;
            }
        } while (true);
    }

    /**
     * Clears the last token before a new purchase starts, so the next purchase is never skipped
     * because it matches an earlier token.
     */
    private void resetAndLaunchPurchase(ProductDetails productDetails) {
        InApp.lastPurchaseToken = "";
        launchPurchaseFlow(productDetails);
    }

    /**
     * Starts the Play purchase screen for a single product. The result arrives later through the
     * purchases-updated listener set in onCreate. A launch result code other than 0 (OK) shows its
     * debug message instead of the product list.
     */
    public void launchPurchaseFlow(ProductDetails productDetails) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != 0) {
            showProductList(billingResult.getDebugMessage(), null);
        }
    }

    /**
     * Rebuilds the option layout on the UI thread, because billing callbacks can arrive on other
     * threads. A non-empty message shows the trips info, the device id and the message, then stops
     * without listing products. Otherwise each product in details gets a divider, a title row and
     * a price row, and one divider closes the list. A null details list leaves only the header
     * rows.
     */
    public void showProductList(final String message, final List details) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updating = true;
                LinearLayout optionlayout = (LinearLayout) findViewById(R.id.liViewDebugScroll);
                optionlayout.removeAllViews();
                SpannableString spannableString = AltaVoActivity.getTripsInfoText();
                TextView textView = new TextView(context);
                textView.setBackgroundColor(Color.WHITE);
                textView.setTextSize(20);
                textView.setText(spannableString);
                textView.setGravity(Gravity.CENTER);
                optionlayout.addView(textView);
                // Replaces tripsView with the new label, so handlePurchase updates the view that
                // is currently on screen.
                tripsView = textView;
                if (AppUtils.getActivity() != null) {
                    AppUtils.getActivity();
                    spannableString = AltaVoActivity.getTripsLeftText();
                }
                tripsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        // Tapping the trips label asks AppUtils to reload the trips-left value
                        // into it.
                        AppUtils.loadTripsLeft(tripsView);
                    }
                });
                textView = new TextView(context);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(20);
                textView.setText(AppUtils.getDeviceId());
                textView.setGravity(Gravity.CENTER);
                optionlayout.addView(textView);
                if (message != null && !message.equals("")) {
                    String thisMessage = message;
                    textView = new TextView(context);
                    textView.setText(thisMessage);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Puts 100 pixels of space between the message and the device id above it.
                    layoutParams.setMargins(0, 100, 0, 0);
                    textView.setLayoutParams(layoutParams);
                    textView.setTextColor(Color.YELLOW);
                    textView.setBackgroundColor(Color.BLACK);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    optionlayout.addView(textView);
                    updating = false;
                    return;
                }
                if (details != null) {
                    for (ProductDetails adetails : (List<ProductDetails>) details) {

                        adetails.getProductId();
                        // list holds the formatted one-time price, and currency holds the product
                        // title. Both rows below show them and start the purchase when tapped.
                        String list = adetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        String currency = adetails.getTitle();

                        textView = new TextView(context);
                        textView.setTextColor(Color.WHITE);
                        textView.setBackgroundColor(Color.BLACK);
                        textView.setGravity(Gravity.CENTER);
                        textView.setText("------------");
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        optionlayout.addView(textView);
                        textView = new TextView(context);
                        textView.setTextColor(Color.GREEN);
                        textView.setBackgroundColor(Color.BLACK);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(currency);
                        optionlayout.addView(textView);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View p1) {
                                onProductSelected(InApp.this, adetails);
                            }
                        });
                        textView = new TextView(context);
                        textView.setTextColor(Color.GREEN);
                        textView.setBackgroundColor(Color.BLACK);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(list);
                        optionlayout.addView(textView);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View p1) {
                                onProductSelected(InApp.this, adetails);
                            }
                        });
                    }
                    textView = new TextView(context);
                    textView.setTextColor(Color.WHITE);
                    textView.setBackgroundColor(Color.BLACK);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText("------------");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    optionlayout.addView(textView);
                }
                updating = false;
            }
        });
    }

    /**
     * Static bridge called by the row click listeners, so every product row starts its purchase
     * through resetAndLaunchPurchase.
     */
    static void onProductSelected(InApp app, ProductDetails details){
        app.resetAndLaunchPurchase(details);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);
        backButton = (ImageView)findViewById(R.id.liBackbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Calls the Activity back handling directly, which closes the screen like the
                // system back key.
                InApp.super.onBackPressed();
            }
        });
        MTextView title = (MTextView)findViewById(R.id.liCentralTitle);
        title.setText(AppUtils.getResourceString(R.string.in_app_title));

        // Orientation is locked when rotation is not allowed. When rotation is allowed, the sensor
        // decides only while FareEngine.isStopped is true, and otherwise the orientation stays
        // locked.
        if (AppUtils.isRotationAllowed() == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {

                if ( FareEngine.isStopped == true) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
        }
        context = this;

        
        // When login is done, this shows a restart notice and returns before any billing setup, so
        // billingClient stays null. onResume checks for that null.
        if (AppUtils.isLoginDone() == true) {
            final TextView messageTitle = AppUtils.createLabelView(getString(R.string.message));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.restart));
            builder.setCustomTitle(messageTitle);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        // Receives the outcome of every purchase flow. Code 0 (OK) credits each purchase in state
        // PURCHASED. Pending purchases are skipped here and are found later by the onResume query
        // once they complete. Code 1 (user canceled) and every other code rebuild the screen with
        // the debug message in place of the product list.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0 && purchases != null) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        int state = purchase.getPurchaseState();
                        if (state == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);
                        }
                        purchase.getPurchaseState();
                    }
                } else if (responseCode == 1) {
                    DebugLog.logBreadcrumb("I=PURCH->CANCELLED");
                    showProductList(billingResult.getDebugMessage(), null);
                }
                else {
                    DebugLog.logBreadcrumb("I=PURCH->ELSE");
                    showProductList(billingResult.getDebugMessage(), null);
                }
            }
        };
        // Pending one-time purchases must be enabled before build(). Such purchases first arrive
        // in PENDING state, and the loops above skip that state.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        BillingClient.Builder samplecode = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases(pendingPurchasesParams);
        billingClient = samplecode.build();

        // Runs once the connection attempt ends. On code 0 it queries the three trip product ids
        // as "inapp" products and shows whatever details come back. Any other code shows the debug
        // message instead. A lost service connection closes the activity rather than reconnecting.
        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0) {
                    List productIds = Arrays.asList("trips_100", "trips_250", "trips_1000");
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    Iterator iterator = productIds.iterator();
                    while (iterator.hasNext()) {
                        String productId = (String) iterator.next();
                        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build());
                    }
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

                    ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            showProductList(null, productDetailsList);
                        }
                    };
                    // The client is read through the static accessor because, inside this
                    // anonymous listener, billingClient would not resolve to the activity field
                    // without InApp.this.
                    getBillingClient(InApp.this).queryProductDetailsAsync(params, productDetailsResponseListener);
                }
                else {
                    showProductList(billingResult.getDebugMessage(), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                finish();
            }
        };
        billingClient.startConnection(stateListener);
  }

   /**
    * Returns the activity's client. It is null when onCreate returned at the restart dialog.
    */
   static BillingClient getBillingClient(InApp instance2) {
        return instance2.billingClient;
    }

    /**
     * Empty ServiceConnection callbacks. This class does not bind to a service on its own.
     */
    @Override
    public void onServiceDisconnected(ComponentName p1) {
    }

    @Override
    public void onServiceConnected(ComponentName p1, IBinder service) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection so it does not outlive the activity. The null check covers
        // the restart-dialog case, where no client was built.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logBreadcrumb("I=backgroundinApp");
    }

    @Override
    public void onResume() {
        super.onResume();
        // No billing client when onCreate stopped early at the restart dialog
        if (billingClient == null) {
            return;
        }
        QueryPurchasesParams.Builder values = QueryPurchasesParams.newBuilder().setProductType("inapp");
        QueryPurchasesParams aparams = values.build();
        PurchasesResponseListener onQueryListner = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0 && purchases != null) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        int state = purchase.getPurchaseState();
                        if (state == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);
                        }
                        purchase.getPurchaseState();
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(aparams, onQueryListner);
    }
}
