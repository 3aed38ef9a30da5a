/*
 * Fetches a route response on the thread running this task, then posts to the UI thread. There an
 * OK status is turned into a polyline that replaces the activity's current route line, while any
 * other status or an empty response shows a route-failed alert. Exceptions in either stage are
 * caught and dropped.
 */
package com.altavo;

import com.google.android.gms.maps.model.PolylineOptions;

public class RouteDrawTask implements Runnable {

    String url;

    public RouteDrawTask(String url){
        this.url = url;
    }
    @Override
    public void run() {


        // The call returns the response as a String before run goes on, so it blocks this thread;
        // the final local lets the UI runnable read it.
        final String response = AppUtils.postRequest(url);
        try {

            AppUtils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(response != null && !response.equals("")) {
                            String status = AppUtils.getJsonValue("status",response);
                            if(status.equals("OK")){
                                PolylineOptions polylineOptions = AppUtils.buildPolyline(response, AppUtils.dpToPx(AppUtils.getActivity(),5), AppUtils.getActivity().getResources().getColor(R.color.leftMapCardTextColor));
                                // Called before the null check below, so it runs even when
                                // buildPolyline returns null.
                                AppUtils.getActivity().onRouteFetched();
                                if(polylineOptions != null) {
                                    // Removing the old line first leaves only the newest route
                                    // drawn.
                                    if (AppUtils.getActivity().routePolyline != null) {
                                        AppUtils.getActivity().routePolyline.remove();
                                    }
                                    if (AppUtils.getActivity().map != null) {
                                        // With a null map the old line is already gone and no new
                                        // one is added.
                                        AppUtils.getActivity().routePolyline = AppUtils.getActivity().map.addPolyline(polylineOptions);
                                    }
                                }
                            }else{
                                AppUtils.showAlert("", AppUtils.translate("Route drawn failed","LBL_ROUTE_DRAW_FAILED"), AppUtils.getActivity());
                            }
                        }else{
                            AppUtils.showAlert("", AppUtils.translate("Route drawn failed","LBL_ROUTE_DRAW_FAILED"), AppUtils.getActivity());
                        }
                    }catch(Exception e){
                    }

                }
            });
        }catch(Exception e){
        }


    }
}
