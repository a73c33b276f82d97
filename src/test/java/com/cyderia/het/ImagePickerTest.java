/*
 * Drives MainActivity's file chooser through the image picker library and back. onShowFileChooser
 * must start ImagePickerActivity for a result. The test runs that activity over prepared external
 * storage, clicks the only picture, and hands the result back so the WebView callback receives the
 * file URI. The single-Uri openFileChooser path with a cancelled result must receive null, and no
 * callback may fire twice.
 */
package com.cyderia.het;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.GridView;

import com.cyderia.het.ui.activity.MainActivity;
import com.johan.image.picker.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.cyderia.het.Driver.launch;
import static com.cyderia.het.Driver.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    @Test
    public void pickedPictureReachesThePageAndCancelGivesNull() throws Exception {
        // The grid is expected to list one item, this JPEG, even though a text file also exists in
        // storage.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/receipt.jpg");
        // mkdirs returns false when the folder already exists, so this also requires empty
        // storage.
        assertTrue(picture.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 8 by 8 JPEG so the file decodes as an image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();

        MainActivity activity = launch(true).get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<Uri[]> chosen = new ArrayList<>();
        // The method reference adapts the list to ValueCallback<Uri[]>; the chooser params are
        // null.
        chrome.onShowFileChooser(webView, chosen::add, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), request.intent.getComponent().getClassName());

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        // Assumes the picker's content root holds the GridView as its first child.
        GridView pictures = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pictures.getAdapter().getCount());
        pictures.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivers the picker's result to MainActivity as the system would for the recorded
        // request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{Uri.parse("file://" + picture.getAbsolutePath())}, chosen.get(0));

        final List<Uri> single = new ArrayList<>();
        // The cast selects the single-Uri openFileChooser overload.
        chrome.openFileChooser((ValueCallback<Uri>) single::add, "image/*", "");
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Cancel with null data; the result must go to this new callback and never to the earlier
        // Uri[] callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, single.size());
        assertNull(single.get(0));
        assertEquals("each callback is called once", 1, chosen.size());
    }
}
