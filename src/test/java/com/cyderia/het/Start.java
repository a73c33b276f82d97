/*
 * The order of calls matters here: the activity must reach visible before its window has a size to
 * copy, and the permission answer must be delivered before the main looper is idled so that
 * whatever the answer posts has run when the window is drawn and the WebView is queried.
 */
package com.cyderia.het;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyderia.het.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: MainActivity goes through its lifecycle with the real
 * classes, the permission request is answered as a user granting it, and what the screen shows is
 * written to target/screen.png. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // visible() attaches the decor view, which gives it the nonzero width and height that
        // Bitmap.createBitmap below needs; a zero size there would throw IllegalArgumentException.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // This requires MainActivity to ask for permissions during startup, since the request read
        // here is then used unchecked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the application shadow makes later permission checks agree with the result
        // passed to the callback below.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED per requested permission, in the same order as the request.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Runs the work posted to the main thread, including anything posted by the permission
        // callback.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Alpha 0x99 is 153 of 255, a dimming black laid over the drawn screen before the
            // dialog.
            canvas.drawARGB(0x99, 0, 0, 0);
            // Centres the dialog: a 480-pixel-wide screen and a 400-pixel-wide dialog give a shift
            // of 40.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            TextView title = dialog.findViewById(R.id.alertTitle);
            System.out.println("Dialog: " + title.getText());
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Bitmap.compress ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("WebView loaded: " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
