/*
 * Runs as a foreground service with a silent notification, stores the "Message" extra from each
 * start intent, and on the first start opens CabRequestedActivity with that text when it is
 * non-empty. It also keeps references to window-overlay views, which it repositions on orientation
 * changes and removes on destroy. The screenSize field is refreshed in onConfigurationChanged and
 * then read by the snap and animation methods. An edge snap moves the chat head's x position with
 * a damped cosine, driven by a 500 ms CountDownTimer.
 */
package com.altavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.BaseBundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

public class ChatHeadService extends Service {
    /**
     * Overwritten on every start that carries extras; it becomes null when the bundle has no
     * "Message" key.
     */
    public String Message = "";
    Handler Hand = new Handler();
    /**
     * Hides the bubble when run; the null check covers the case where no bubble view exists.
     */
    Runnable BUBBLE = new Runnable() {
        @Override
        public void run() {
            if(bubbleContainer!=null) {
                bubbleContainer.setVisibility(View.GONE);
            }
        }
    };
    private WindowManager windowManager;
    private RelativeLayout chatHeadLayout;
    private LinearLayout bubbleContainer;
    private RelativeLayout overlayLayout;
    private Point screenSize = new Point();
    /**
     * Records which edge the most recent snapToEdge call picked.
     */
    private boolean onLeftSide = true;
    private String pendingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (windowManager == null)
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Refreshed before any position check, because rotation swaps the usable width and height.
        windowManager.getDefaultDisplay().getSize(screenSize);

        if (chatHeadLayout == null || chatHeadLayout.getLayoutParams() == null)
            return;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bubbleContainer != null)
                bubbleContainer.setVisibility(View.GONE);
            // Keeps the head plus a 25 dp margin above the bottom edge. For example, with a height
            // of 1080, a head 150 px tall and a 50 px offset, y=1000 gives 1200 > 1080, so y is
            // set to 880.
            if (params.y + (chatHeadLayout.getHeight() + getEdgeOffsetPx()) > screenSize.y) {
                params.y = screenSize.y - (chatHeadLayout.getHeight() + getEdgeOffsetPx());
                windowManager.updateViewLayout(chatHeadLayout, params);
            }

            // Passing the screen width makes snapToEdge take the right-edge branch, since that
            // width is more than half of screenSize.x.
            if (params.x != 0 && params.x < screenSize.x) {
                snapToEdge(screenSize.x);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (bubbleContainer != null)
                bubbleContainer.setVisibility(View.GONE);
            // A head left beyond the narrower portrait width, such as x=2000 on a screen 1080
            // wide, would be off screen, so it is snapped back.
            if (params.x > screenSize.x)
                snapToEdge(screenSize.x);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        super.onCreate();
        Bitmap icon = AppUtils.AppIconFacade.loadAppIcon(getPackageManager(), getPackageName());

        // The channel is created with IMPORTANCE_NONE, so the foreground notification makes no
        // sound and is not shown prominently.
        String NOTIFICATION_CHANNEL_ID = AppUtils.getResourceString(R.string.app_name) + "_5";
        String channelName = AppUtils.getResourceString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_NONE);
        chan.setDescription(getString(R.string.app_name));
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(chan);
        Notification myFirstNotification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.request_cab_text))
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.notif)
                .setColor(0)
                .setAutoCancel(true)
                .build();
        try {
            // Notification id 1; if promotion throws, the exception is ignored and onCreate
            // carries on.
            startForeground(1, myFirstNotification);
        } catch (Exception e) {
        }

        Log.e("MTC","Notif_2");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each removal is skipped when its view was never set.
        if (chatHeadLayout != null)
            windowManager.removeView(chatHeadLayout);

        if (bubbleContainer != null)
            windowManager.removeView(bubbleContainer);

        if (overlayLayout != null)
            windowManager.removeView(overlayLayout);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            BaseBundle extras = intent.getExtras();

            if (extras != null) {
                Message = extras.getString("Message");
            }
        }

        // Only startId 1, the first start since creation, opens the activity and returns the
        // Service default. Later starts only update Message and return 2, which is
        // START_NOT_STICKY.
        switch (startId) {
            case 1:
                openCabRequest();
                return super.onStartCommand(intent, flags, startId);
        }

        return 2;
    }

    private void openCabRequest() {
        Intent cabrequest = new Intent(ChatHeadService.this, CabRequestedActivity.class);
        cabrequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null Message would become the text "null" here, but the check below stops the launch
        // in that case.
        cabrequest.putExtra("Message", "" + Message);
        if (Message != null && !Message.isEmpty()) {
            startActivity(cabrequest);
        }
    }

    // Damped cosine used for the bounce when the chat head snaps to an edge.
    private double dampedOscillation(long time, long end) {
        // Time t counts 5 ms ticks, from 0 to about 100. At t=0 the result equals end. At t=100,
        // exp(-5.5) is about 0.004, so the swing has almost died out before onFinish sets the
        // exact position.
        return end * Math.exp(-0.055 * time) * Math.cos(0.08 * time);
    }

    private int getEdgeOffsetPx() {
        // Converts 25 dp to pixels and rounds up, so a density of 2.75 gives 68.75, which becomes
        // 69.
        return (int) Math.ceil(getApplicationContext().getResources().getDisplayMetrics().density * 25);
    }

    private void snapToEdge(final int chatHeadWidth) {
        int center = screenSize.x / 2;
        // The argument is compared against half the screen width to choose the left or right edge.
        if (chatHeadWidth <= center) {
            onLeftSide = true;
            try {
                animateToLeftEdge(chatHeadWidth);
            } catch (Exception err) {

            }
        } else {
            onLeftSide = false;
            try {
                animateToRightEdge(chatHeadWidth);
            } catch (Exception err) {

            }
        }
    }

    private void animateToLeftEdge(final int chatHeadWidth) {
        final int start = screenSize.x - chatHeadWidth;
        new CountDownTimer(500, 5) {
            // Changes to this shared params object move the view once updateViewLayout is called.
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

            @Override
            public void onTick(long millisUntilFinished) {
                long t = (500 - millisUntilFinished) / 5;
                int r = (int) dampedOscillation(t, start);
                // The value is negated, so the head swings through negative x around the left edge
                // at 0.
                params.x = (0) - r;
                windowManager.updateViewLayout(chatHeadLayout, params);
            }

            @Override
            public void onFinish() {
                params.x = 0;
                windowManager.updateViewLayout(chatHeadLayout, params);
            }
        }.start();
    }

    private void animateToRightEdge(final int chatHeadWidth) {
        new CountDownTimer(500, 5) {
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

            @Override
            public void onTick(long millisUntilFinished) {
                // Turns elapsed milliseconds into a tick index for dampedOscillation.
                long t = (500 - millisUntilFinished) / 5;
                int r = (int) dampedOscillation(t, chatHeadWidth);
                // The resting x is the screen width minus the head's width. At t=0, r equals
                // chatHeadWidth, so the head starts that many pixels past the edge.
                params.x = (screenSize.x + r) - chatHeadLayout.getWidth();
                windowManager.updateViewLayout(chatHeadLayout, params);
            }

            @Override
            public void onFinish() {
                // Lands exactly on the edge, because the last tick's offset is not always zero.
                params.x = screenSize.x - chatHeadLayout.getWidth();
                windowManager.updateViewLayout(chatHeadLayout, params);
            }
        }.start();
    }
}
