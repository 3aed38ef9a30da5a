package com.altavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundServiceReceiver extends BroadcastReceiver {
    Context context;
    MyBackGroundService svc = null;

    /**
     * Only a MyBackGroundService context sets svc. For any other context, onReceive ignores every
     * broadcast.
     */
    public BackgroundServiceReceiver(Context c) {
        context = c;
        if (c instanceof MyBackGroundService) {
            svc = (MyBackGroundService) c;
        }
        if (c instanceof AltaVoActivity) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(this.svc!=null){
            this.svc.handleBroadcast();
        }
    }
}
