/*
 * Wraps a stored Context to build and start Intents: opening a URI with ACTION_VIEW, launching an
 * activity class in a new task or for a result from an activity or fragment, and setting an OK
 * result on the current activity. Methods that cast ctx to Activity need the constructor to
 * receive an Activity, while the others accept any Context. startActivityWithTripData also keeps
 * the extras in AppUtils.extras and sets AltaVoActivity.launchingActivity before it launches.
 */
package com.altavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class ActivityNavigator {

    /**
     * Builds every Intent except the one in startActivityWithTripData, and starts every launch
     * that is not routed through a Fragment.
     */
    Context ctx;

    public ActivityNavigator(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns true once startActivity returns; any exception thrown while parsing or starting,
     * such as no activity handling the URI, is caught and gives false.
     */
    public boolean openUri(String link) {
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            ctx.startActivity(browserIntent);
            return true;
        }catch(Exception e){

        }
        return false;
    }

    public boolean openUri_with_classname(String link,String packageid,String classname) {
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // setClassName pins the Intent to this one component, so the system does not pick
            // among other apps that handle the URI.
            browserIntent.setClassName(packageid, classname);
            this.ctx.startActivity(browserIntent);
            return true;
        }catch(Exception e){

        }
        return false;
    }

    /**
     * The empty Intent carries no data; the caller receives RESULT_OK only when this activity
     * finishes.
     */
    public void setOkResult() {
        Intent returnIntent = new Intent();
        ((Activity) this.ctx).setResult(Activity.RESULT_OK,returnIntent);
    }

    public void setOkResultWithExtras(Bundle extras) {
        Intent returnIntent = new Intent();
        returnIntent.putExtras(extras);
        ((Activity) this.ctx).setResult(Activity.RESULT_OK,returnIntent);
    }

    public void startActivityNewTask(Class<?> cls){
        Intent intent = new Intent(ctx, cls);
        // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context, such as a service or the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public void startActivityForResultFromFragment(Fragment fragment,Class<?> cls,int SEND_TRIP_RATE_RESULT){
        Intent intent = new Intent(ctx, cls);
        // The result goes to the fragment's onActivityResult under the given request code; ctx
        // only supplies the package for the explicit Intent.
        fragment.startActivityForResult(intent, SEND_TRIP_RATE_RESULT);
    }

    public void startActivityForResultFromFragmentWithExtras(Fragment fragment,Class<?> cls,int SEND_TRIP_RATE_RESULT,Bundle extras){
        Intent intent = new Intent(ctx, cls);
        intent.putExtras(extras);
        fragment.startActivityForResult(intent, SEND_TRIP_RATE_RESULT);
    }

    public void startActivityForResult(Class<?> cls,int id){
        // ctx must be an Activity here; its onActivityResult receives the result under id.
        Intent intent = new Intent(ctx, cls);
        ((Activity) ctx).startActivityForResult(intent, id);
    }

    public void startActivityForResultWithExtras(Class<?> cls,Bundle extras,int id){
        Intent intent = new Intent(ctx, cls);
        intent.putExtras(extras);
        ((Activity) ctx).startActivityForResult(intent, id);
    }

    public void startActivityWithTripData(Class<?> cls, Bundle extras){
        // Uses the application context rather than ctx to build the Intent, while ctx still starts
        // it.
        Intent intent = new Intent(MyApp.getAppContext(), cls);
        if(extras!=null) {
            intent.putExtras(extras);

            DebugLog.logBreadcrumb("I=Constants.mtcBundle.Class->" + cls.getName());

            // The whole bundle is kept in AppUtils.extras only when a TRIP_DATA map is present and
            // the target is not TripRatingActivity; otherwise it is only put on the Intent.
            HashMap<String,Object> currentcall = (HashMap<String,Object>) extras.getSerializable("TRIP_DATA");
            if(currentcall!=null) {
                if (!cls.equals(TripRatingActivity.class)) {
                    DebugLog.logBreadcrumb("I=Constants.mtcBundle.vTripStatus->" + (String) currentcall.get("vTripStatus"));
                    AppUtils.extras = extras;
                    DebugLog.logBreadcrumb("I=Constants.mtcBundle->set");
                    DebugLog.logBreadcrumb("I=Constants.mtcBundle.Class.withdata->" + cls.getName());
                }
            }
        }
        // Set on every call, with or without extras, before the launch.
        AltaVoActivity.launchingActivity = true;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public void startActivityNewTaskWithExtras(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(ctx, cls);
        intent.putExtras(extras);
        // setFlags replaces any flags already on the Intent, unlike addFlags; this new Intent has
        // none, so the effect is the same.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
