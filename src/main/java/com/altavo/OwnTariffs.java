/*
 * Activity screen that lists the device's cached tariffs and a user-edited list of pool names, and
 * asks a server for a description of each pool. refreshView rebuilds the whole LinearLayout from
 * FareEngine.cachedTariffs, AltaVoActivity.poolList and tariffLines, and it runs again after every
 * change. The edit, delete, rename and remove dialogs change that shared state and then call it.
 * uploadTariffs sends the pool list to the server on a worker thread through downloadTariffs,
 * which stores the split answer in tariffLines and redraws on the UI thread. Tariffs are edited in
 * TariffonDevice, and returning from it triggers another redraw.
 */
package com.altavo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OwnTariffs extends AppCompatActivity  {
    ImageView backButton;

    /**
     * Request code used by both editor launches; onActivityResult redraws only for this code.
     */
    static int REQUEST_CODE=999;
    /**
     * Shared by both attempts in downloadTariffs, then released and set back to null once the loop
     * ends.
     */
    HttpURLConnection connection=null;
    /**
     * The last download answer split at '<'. It is empty until a download succeeds and is cleared
     * again at the start of every upload, so pool descriptions disappear while a request is
     * running.
     */
    String tariffLines[]=new String[0];

    /**
     * Static forwarders used by click handlers and by the worker thread; each one only calls the
     * matching instance method on the given activity.
     */
    static void  deleteTariff(OwnTariffs context,int index) {
        context.confirmDeleteTariff(index);
    }
    static  void loadTariffs(OwnTariffs context,String url) {
        context.downloadTariffs(url);
    }
    static  void addNewTariff(OwnTariffs context) {
        context.openNewTariffEditor();
    }
    static  void editTariff(OwnTariffs context,int index) {
        context.openTariffEditor(index);
    }
    /**
     * Asks for confirmation before deleting the tariff at index in FareEngine.cachedTariffs. The
     * index is the position captured when refreshView built the row, and it stays valid because
     * every deletion rebuilds all rows.
     */
    private void confirmDeleteTariff(int index) {
        TextView titleView= AppUtils.createLabelView(AppUtils.getResourceString(R.string.selecttariffs));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OwnTariffs.this);
        tarifdata oldTariff= (tarifdata) FareEngine.cachedTariffs.get(index);
        String text=AppUtils.getResourceString(R.string.deletetariffquestion)+"\n" + oldTariff.area_desc+" : "+oldTariff.area_tarifuserdesc+ " ?";
        alertDialogBuilder.setCustomTitle(titleView);
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(AppUtils.getResourceString(R.string.yes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                // The entry is removed and the list saved first; then tariffs are reloaded and the
                // selection is redone from the stored SELECTTARIFFX1 and SELECTTARIFFX2 values.
                FareEngine.cachedTariffs.remove(index);
                AltaVoActivity.saveTariffs();
                try {
                    FareEngine.loadTariffsFromXml();
                    double x1d=Double.parseDouble(AppUtils.getLoginString("SELECTTARIFFX1"));
                    double x2d=Double.parseDouble(AppUtils.getLoginString("SELECTTARIFFX2"));
                    AppUtils.getActivity().selectTariff(x1d,x2d);
                }catch(Exception ignore){}
                // Any failure in the reload, the number parsing or the reselection is swallowed,
                // so the list is always redrawn after a confirmed delete.
                refreshView();
            }
        });
        alertDialogBuilder.setNegativeButton(AppUtils.getResourceString(R.string.no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }
    /**
     * Runs on the worker thread started by uploadTariffs, because Android does not allow blocking
     * network calls on the main thread. For status 400 and above the body is read from the error
     * stream, so a server error page still ends up in response and is judged by the checks below.
     */
    private void downloadTariffs(String url) {
        int count=0;
        String response="";
        String requestUrl=url;
        // two attempts; after a failure the request is retried with the same url
        while(true) {
            try {
                // count is 1 on the first try and 2 on the retry; on the next pass it reaches 3
                // and ends the loop, with response still empty if both attempts threw.
                if(++count>2) {
                    break;
                }
                URL u = new URL(requestUrl);
                connection = (HttpURLConnection) u.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(50000);
                // Every request carries the token from AppUtils.getSafetyToken in the MAKEITSAFE
                // header.
                connection.setRequestProperty("MAKEITSAFE", AppUtils.getSafetyToken());
                InputStream in = null;
                if (connection.getResponseCode() >= 400) {
                    in = connection.getErrorStream();
                } else {
                    in = connection.getInputStream();
                }
                InputStream is = new BufferedInputStream(in);
                response = AppUtils.readStream(is);
                break;
            }
            catch(Exception e) {
                requestUrl=url;
            }
        }
        // If no connection was ever opened, disconnect throws on the null field; the method then
        // shows the failure toast and returns without posting any UI update.
        try {
            connection.disconnect();
            connection=null;
        } catch(Exception e) {
            showErrorToast("DATABASE CONNECTION FAILED");
            return;
        }
        // Only the first 200 characters of the answer go into the breadcrumb; for example, a
        // 50-character answer is logged whole.
        if(response!=null) DebugLog.logBreadcrumb("A="+requestUrl+" GOT:"+response.substring(0,Math.min(200,response.length())));
        else DebugLog.logBreadcrumb("A="+requestUrl+" failed");
        // Copied into a local variable so the Runnable below can capture it.
        String result=response;
        runOnUiThread(new Runnable() {
            public void run() {
                // An answer shorter than 5 characters counts as no connection, and an answer
                // without the MMMTC marker counts as a login error. Both paths still redraw, so
                // the list stays visible.
                if(result.equals("")||(result.length()<5)) {
                    showErrorToast(AppUtils.getResourceString(R.string.login_status_failedtoconnecttokenserver));
                    refreshView();
                    return;
                }
                if(result.indexOf("MMMTC")<0) {
                    showErrorToast(AppUtils.getResourceString(R.string.loginerror));
                    refreshView();
                    return;
                }
                // For example, "a<b<c" becomes {"a","b","c"}; refreshView then pairs a pool name
                // found at one index with the entry right after it.
                tariffLines=result.split("<");
                refreshView();
                try {
                    // updateTariffs on the main activity runs after the redraw; a failure there is
                    // ignored.
                    AppUtils.getActivity().updateTariffs();
                } catch(Exception ignore) {}
                return;
            }
        });
    }
    /**
     * Opens TariffonDevice with tariff -1 in place of an index into cachedTariffs; the result
     * comes back through onActivityResult.
     */
    private void openNewTariffEditor() {
        Intent intent = new Intent(this, TariffonDevice.class);
        Bundle b = new Bundle();
        b.putInt("tariff", -1);
        intent.putExtras(b);
        startActivityForResult(intent,REQUEST_CODE);
    }
    /**
     * Opens TariffonDevice for the existing tariff at index, with viewonly false so that it can be
     * edited.
     */
    private void openTariffEditor(int index) {
        Intent intent = new Intent(this, TariffonDevice.class);
        Bundle b = new Bundle();
        b.putBoolean("viewonly", false);
        b.putInt("tariff", index);
        intent.putExtras(b);
        startActivityForResult(intent,REQUEST_CODE);
    }

    /**
     * Shows a long toast with black text on a red background, by styling the message view of the
     * toast's default layout.
     */
    final void showErrorToast(String message) {
        Toast toast=Toast.makeText(OwnTariffs.this,message,Toast.LENGTH_LONG);
        View view = toast.getView();
        TextView text = view.findViewById(android.R.id.message);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.RED);
        toast.show();
    }
    /**
     * Dialog for renaming pool entry lineno; the EditText starts with the current name and the
     * cursor at its end. Confirming overwrites poolList at lineno, redraws and then saves the pool
     * list; the neutral button closes without any change.
     */
    public void renameEntry(String line,int lineno) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(line);
        input.setTextSize(AltaVoActivity.textSize);
        input.setSelection(input.length());
        TextView titleView= AppUtils.createLabelView(AppUtils.getResourceString(R.string.entername));
        AlertDialog.Builder builder = new AlertDialog.Builder(OwnTariffs.this);
        builder.setMessage(AppUtils.getResourceString(R.string.rename)+" "+line+" ?")
                .setCustomTitle(titleView)
                .setCancelable(false)
                .setView(input)
                .setNeutralButton(AppUtils.getResourceString(R.string.no),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AltaVoActivity.poolList.set(lineno,input.getText().toString());
                        refreshView();
                        AppUtils.getActivity().savePoolList();
                    }
                });
        AlertDialog oDialog = builder.create();
        oDialog.show();
        AppUtils.styleDialogButtons(oDialog);
    }
    /**
     * Long-press dialog for pool entry lineno. Confirming removes that position from poolList,
     * which shifts later entries down one place, so refreshView runs at once to rebuild the
     * handlers with the new positions before the list is saved.
     */
    public void removeEntry(String line,int lineno) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(line);
        input.setTextSize(AltaVoActivity.textSize);
        input.setSelection(input.length());
        TextView titleView= AppUtils.createLabelView(AppUtils.getResourceString(R.string.entername));
        AlertDialog.Builder builder = new AlertDialog.Builder(OwnTariffs.this);
        builder.setMessage(AppUtils.getResourceString(R.string.removefromlist) + line+" ?")
                .setCustomTitle(titleView)
                .setCancelable(false)
                .setView(input)
                .setNeutralButton(AppUtils.getResourceString(R.string.no),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(AppUtils.getResourceString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AltaVoActivity.poolList.remove(lineno);
                        refreshView();
                        AppUtils.getActivity().savePoolList();
                    }
                });
        AlertDialog oDialog = builder.create();
        oDialog.show();
        AppUtils.styleDialogButtons(oDialog);
    }
    /**
     * Rebuilds every view in linearLayoutTariffs from scratch, so it can be called after any
     * change to cachedTariffs, poolList or tariffLines. The order is: add-tariff button, one block
     * per cached tariff, synchronization headers, pool entries, and then the Next button that
     * triggers uploadTariffs.
     */
    public void refreshView() {
        LinearLayout ll = findViewById(R.id.linearLayoutTariffs);
        ll.removeAllViews();
        TextView titleView=null;
        try {
            MButton addNew=new MButton(this);
            addNew.setGravity(Gravity.CENTER);
            addNew.setText(AppUtils.getResourceString(R.string.addnewtariff));
            ll.addView(addNew);
            addNew.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View tv) {
                    OwnTariffs.addNewTariff(OwnTariffs.this);
                }
            });

            // Each tariff gets a small spacer, a button that opens its editor and a red label that
            // asks to delete it. Both handlers use the copy rlineno, because anonymous classes can
            // capture only effectively final locals, not the loop variable i.
            for(int i=0;i<FareEngine.cachedTariffs.size();i++) {
                tarifdata td=(tarifdata) FareEngine.cachedTariffs.get(i);
                titleView = new TextView(this);
                titleView.setTextColor(Color.BLACK);
                titleView.setBackgroundColor(Color.WHITE);
                titleView.setGravity(Gravity.CENTER);
                titleView.setText("");
                titleView.setTextSize(6);
                ll.addView(titleView);

                MButton radioView=new MButton(this);
                radioView.setAllCaps(false);
                radioView.setText(td.area_desc+"\n"+td.area_tarifuserdesc);
                ll.addView(radioView);
                int rlineno=i;
                radioView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View tv) {
                        OwnTariffs.editTariff(OwnTariffs.this,rlineno);
                    }
                });

                titleView = new TextView(this);
                titleView.setTextColor(Color.RED);
                titleView.setBackgroundColor(Color.WHITE);
                titleView.setGravity(Gravity.LEFT);
                titleView.setText(AppUtils.getResourceString(R.string.deletetariff));
                ll.addView(titleView);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View tv) {
                        OwnTariffs.deleteTariff(OwnTariffs.this,rlineno);
                    }
                });

            }
            titleView = new TextView(this);
            titleView.setTextColor(Color.RED);
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setGravity(Gravity.LEFT);
            titleView.setText("");
            titleView.setTextSize(6);
            ll.addView(titleView);
        } catch(Exception ignore) {
        }
        // A failure in the tariff section is swallowed, so the headers and the pool section below
        // are still built.
        titleView = new TextView(this);
        titleView.setText(AppUtils.getResourceString(R.string.synchronizationwithfleet));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        titleView.setLayoutParams(params);
        titleView.setTextColor(Color.BLACK);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.LEFT);
        ll.addView(titleView);

        TextView spaceview1 = new TextView(this);
        spaceview1.setText(" ");
        spaceview1.setTextColor(Color.BLACK);
        spaceview1.setBackgroundColor(Color.WHITE);
        spaceview1.setTextSize(6);
        spaceview1.setGravity(Gravity.LEFT);
        ll.addView(spaceview1);

        titleView = new TextView(this);
        titleView.setText(AppUtils.getResourceString(R.string.addpoolstosync));
        titleView.setTextColor(Color.BLACK);
        titleView.setLayoutParams(params);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.LEFT);
        ll.addView(titleView);

        TextView spaceview = new TextView(this);
        spaceview.setText(" ");
        spaceview.setTextColor(Color.BLACK);
        spaceview.setBackgroundColor(Color.WHITE);
        spaceview.setTextSize(6);
        spaceview.setGravity(Gravity.LEFT);
        ll.addView(spaceview);

        // Each pool entry is looked up in tariffLines by exact string equality. matched keeps the
        // first hit, or -1 when the server answer does not contain that name.
        int rlineno=0;
        try {
            for (; rlineno < AltaVoActivity.poolList.size(); rlineno++) {
                String line=AltaVoActivity.poolList.get(rlineno);
                int matched = -1;
                for (int idx = 0; idx < tariffLines.length; idx++) {
                    if (tariffLines[idx].equals(AltaVoActivity.poolList.get(rlineno))) {
                        matched = idx;
                        break;
                    }
                }
                // A spacer goes before every entry except the first.
                if (rlineno != 0) {
                    titleView = new TextView(this);
                    titleView.setTextColor(Color.YELLOW);
                    titleView.setBackgroundColor(Color.WHITE);
                    titleView.setGravity(Gravity.LEFT);
                    titleView.setText("");
                    titleView.setTextSize(6);
                    ll.addView(titleView);
                }
                titleView = new TextView(this);
                titleView.setTextColor(Color.YELLOW);
                titleView.setBackgroundColor(Color.WHITE);
                titleView.setGravity(Gravity.LEFT);
                titleView.setText(line);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                ll.addView(titleView);
                int lineno=rlineno;
                // A tap renames and a long press removes; returning true from onLongClick consumes
                // the event, so no tap follows it.
                titleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                                renameEntry(line,lineno);
                    }
                });
                titleView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        removeEntry(line,lineno);
                        return true;
                    }
                });

                // the server answer lists each pool name followed by its description
                if(matched>=0) {
                    titleView = new TextView(this);
                    titleView.setTextColor(Color.LTGRAY);
                    titleView.setBackgroundColor(Color.WHITE);
                    titleView.setGravity(Gravity.LEFT);
                    titleView.setText(tariffLines[matched + 1]);
                    titleView.setTextSize(18);
                    ll.addView(titleView);
                }
            }
            // The Next button appears only when the pool list has entries, because otherwise there
            // is nothing to upload.
            if(AltaVoActivity.poolList.size()!=0) {
                titleView = new TextView(this);
                titleView.setTextColor(Color.BLACK);
                titleView.setBackgroundColor(Color.WHITE);
                titleView.setGravity(Gravity.LEFT);
                titleView.setText("");
                titleView.setTextSize(6);
                ll.addView(titleView);
                Button loadPoolsBtn = new Button(this);
                loadPoolsBtn.setVisibility(View.VISIBLE);
                loadPoolsBtn.setBackgroundColor(Color.LTGRAY);
                ll.addView(loadPoolsBtn);
                loadPoolsBtn.setText(AppUtils.getResourceString(R.string.next));
                loadPoolsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View tv) {
                        uploadTariffs();
                    }
                });
                titleView.setText(AppUtils.getResourceString(R.string.generatetariff));
                titleView.setTextSize(20);
                ll.addView(titleView);
            }
        } catch(Exception ignore) {
        }

        titleView = new TextView(this);
        titleView.setTextColor(Color.YELLOW);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setGravity(Gravity.LEFT);
        titleView.setText("");
        titleView.setTextSize(6);
        ll.addView(titleView);

        titleView = new TextView(this);
        titleView.setTextColor(Color.BLACK);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setGravity(Gravity.LEFT);
        titleView.setText(AppUtils.getResourceString(R.string.generatetariffmsg)+"\n"+AppUtils.getResourceString(R.string.letternotetext));
    }
    /**
     * Builds one numbered parameter per pool entry, appended after the device id and
     * FareEngine.language; for example, poolList ["North","East side"] gives
     * "&comp0=North&comp1=East%20side".
     */
    public void uploadTariffs() {
        String params="";
        for(int i=0;i<AltaVoActivity.poolList.size();i++) {
            params+="&comp"+i+"="+Uri.encode(AltaVoActivity.poolList.get(i));
        }
        String url=AppUtils.getServerUrl()+"validA41.php?UDID="+AppUtils.getDeviceId()+ "&lang="+FareEngine.language+params;
        // tariffLines is emptied and the screen redrawn before the request starts, so old
        // descriptions are not shown next to the new list.
        tariffLines=new String[0];
        refreshView();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Exceptions escaping downloadTariffs are swallowed, so the worker thread ends
                    // quietly.
                    OwnTariffs.  loadTariffs(OwnTariffs.this,url);
                } catch(Exception ignore) {
                }
            }
        });
        t.start();
    }
    /**
     * Any return from the tariff editor, whether saved or cancelled, redraws the list, since
     * cachedTariffs may have changed.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        try {
            if (requestCode == REQUEST_CODE) {
               refreshView();
            }
        }catch(Exception ignore) {    }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_own_tariffs);
        backButton = findViewById(R.id.backButton01);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        MTextView titletext=findViewById(R.id.TitleView01);
        titletext.setText(AppUtils.getResourceString(R.string.selecttariffs));
        // Orientation stays locked unless rotation is allowed and FareEngine.isStopped is true; in
        // that case the sensor decides.
        if(!AppUtils.isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if(FareEngine.isStopped) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
        DebugLog.logBreadcrumb("U=OwnTariffs selected");
        // The first draw uses an empty tariffLines, so pool entries show without descriptions
        // until an upload finishes.
        refreshView();
    }
    @Override public void onPause() {
        super.onPause();
        // Only a breadcrumb is logged when the screen goes to the background; no state is saved
        // here.
        DebugLog.logBreadcrumb("I=backgroundOwnTariffs");
    }
}
