/*
 * Launches the app from the launch intent the package manager reports, follows the splash screen
 * to MainActivity, prints the tab labels and the visible card titles, and saves a PNG of the main
 * window. NATIVE graphics mode draws real pixels, and the qualifiers fix a 360 by 640 dp screen,
 * which sets the picture's size.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.modsforminecraft.mcpeaddons.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app from its launcher activity as Android would, against the add-on
 * API stand-in, prints what the main screen shows and writes a picture of it to
 * target/start-screen.png. Run with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // The intent Android uses at launch; SplashActivity is built with it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Splash screen shown; waiting for it to go on (about 30 s without an ad)...");
        Intent[] next = new Intent[1];
        // nextStarted gives null until the splash starts an activity, and the assignment inside
        // the condition keeps the first intent that is not null. The 60000 ms limit leaves room
        // for the splash's wait.
        waitFor(() -> (next[0] = nextStarted(splash)) != null, 60000);

        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        RecyclerView list = main.findViewById(R.id.gv_list);
        // The main screen counts as shown once the list has an adapter and at least one laid-out
        // card.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);

        System.out.println("Tabs: " + texts(main.findViewById(R.id.tabs)));
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.txt_title);
            if (title != null) {
                System.out.println("Add-on: " + texts(title));
            }
        }

        View screen = main.getWindow().getDecorView();
        // An ARGB_8888 bitmap the size of the decor view; drawing the decor view captures the
        // whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // FileOutputStream fails if the target folder does not exist. PNG is lossless, so the
        // quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
