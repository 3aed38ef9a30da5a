package com.altavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundServiceReceiver extends BroadcastReceiver {
    Context context;
    FareEngine svc = null;

    /**
     * Only a FareEngine context sets svc. For any other context, onReceive ignores every
     * broadcast.
     */
    public BackgroundServiceReceiver(Context c) {
        context = c;
        if (c instanceof FareEngine) {
            svc = (FareEngine) c;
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
