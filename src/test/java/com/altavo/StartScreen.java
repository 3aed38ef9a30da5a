/*
 * Builds the launcher's intent, takes the main screen through setup and visibility, draws its
 * decor view into a bitmap the size of the laid-out window, and writes that bitmap out.
 */
package com.altavo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the program under Robolectric, as its host: MyApp is created from the manifest, the
 * launcher's intent starts the main screen, and what the screen shows is written as a PNG
 * (property screen.png, default target/altavo-start.png). Not a test of the build: its name
 * keeps surefire from running it unless asked with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // visible() attaches the window, so the decor view gets the width and height the bitmap
        // needs; createBitmap throws on a size of 0.
        try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class, launch).setup().visible()) {
            // Runs what the start posted to the main looper before the screen is drawn.
            ShadowLooper.idleMainLooper();
            View screen = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing yields real pixels only because the class runs in native graphics mode.
            screen.draw(new Canvas(bitmap));
            // Made absolute so that a bare file name still has a parent directory for mkdirs, and
            // the printed path is complete.
            File png = new File(System.getProperty("screen.png", "target/altavo-start.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("AltaVo start screen: " + png);
        }
    }
}
