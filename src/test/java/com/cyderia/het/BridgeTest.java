/*
 * Checks how MainActivity's WebChromeClient treats page alerts that start with app#call# or
 * app#return#, followed by JSON with a sign and a value. An order message opens a dialog filled
 * from the order. Its positive button starts a location request with a progress dialog, and the
 * next location broadcast either opens a geo map intent or shows a failure toast. Alerts from
 * other URLs, plain text and malformed bridge messages open nothing.
 */
package com.cyderia.het;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyderia.het.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.cyderia.het.Driver.MAIN;
import static com.cyderia.het.Driver.alert;
import static com.cyderia.het.Driver.app;
import static com.cyderia.het.Driver.broadcastLocation;
import static com.cyderia.het.Driver.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Order template whose %d fills loading: 0 means not loaded, and any other value means loaded,
     * which switches the state text, button label and navigation target.
     */
    private static final String ORDER = "{\"orderNumber\":\"HE20261216001\",\"name\":\"钢材\",\"weightName\":\"32吨\","
            + "\"fromName\":\"张三\",\"fromAddress\":\"Quai de la Seine 5, Paris\",\"beginTime\":\"2026-12-16 08:00\","
            + "\"toName\":\"李四\",\"toAddress\":\"Hafenstraße 1, Hamburg\",\"endTime\":\"2026-12-17 18:00\",\"loading\":%d}";

    /**
     * The id must exist in the dialog; otherwise the cast null throws a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Requires that the alert was both handled and cancelled and that a new dialog is showing;
     * comparing with the earlier latest dialog keeps a stale one from passing.
     */
    private static AlertDialog orderDialog(MainActivity activity, String message) {
        Dialog before = ShadowDialog.getLatestDialog();
        assertArrayEquals(new boolean[]{true, true}, alert(activity, MAIN, message));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the order dialog opens", dialog != before && dialog.isShowing());
        return dialog;
    }

    @Test
    public void bridgeOpensTheOrderDialog() {
        MainActivity activity = launch(true).get();
        // Value sent as a JSON object with loading 0, so every field lands in its view and the
        // button leads to the pickup.
        AlertDialog dialog = orderDialog(activity, "app#call#{\"sign\":\"appNavigation\",\"value\":" + String.format(ORDER, 0) + "}");
        assertEquals("张三", text(dialog, R.id.from_name_view));
        assertEquals("李四", text(dialog, R.id.to_name_view));
        assertEquals("钢材", text(dialog, R.id.goods_name_view));
        assertEquals("32吨", text(dialog, R.id.goods_weight_view));
        assertEquals("Quai de la Seine 5, Paris", text(dialog, R.id.from_address_view));
        assertEquals("2026-12-16 08:00", text(dialog, R.id.begin_time_view));
        assertEquals("Hafenstraße 1, Hamburg", text(dialog, R.id.to_address_view));
        assertEquals("2026-12-17 18:00", text(dialog, R.id.end_time_view));
        assertEquals("HE20261216001", text(dialog, R.id.order_number_view));
        assertEquals("未装货", text(dialog, R.id.state_view));
        assertEquals("导航去装货", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The value may also come as a string holding the order's JSON.
        String quoted = String.format(ORDER, 1).replace("\"", "\\\"");
        // Escaped quotes turn the value into a JSON string; with loading 1 the state and button
        // switch to the delivery leg.
        dialog = orderDialog(activity, "app#return#{\"sign\":\"appCheckSendingOrder\",\"value\":\"" + quoted + "\"}");
        assertEquals("已装货", text(dialog, R.id.state_view));
        assertEquals("导航到目的地", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Hafenstraße 1, Hamburg", text(dialog, R.id.to_address_view));
    }

    private static ProgressDialog navigate(MainActivity activity, int loading) {
        // Opens the order dialog, clicks its positive button, runs the posted work, and then
        // expects a showing progress dialog.
        AlertDialog dialog = orderDialog(activity, "app#call#{\"sign\":\"appNavigation\",\"value\":" + String.format(ORDER, loading) + "}");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Event 3 is the extra LocationServiceTest finds after calling LocationService.get, which
        // asks for one fix.
        assertEquals(3, shadowOf(app()).getNextStartedService().getIntExtra("event", 0));
        return progress;
    }

    @Test
    public void navigationEndsInTheMapAppOrTellsTheFailure() {
        MainActivity activity = launch(true).get();
        // Drops the services started during launch, such as event 1, so navigate reads only its
        // own start.
        shadowOf(app()).clearStartedServices();
        ProgressDialog progress = navigate(activity, 0);
        // Fix lng 2.3522, lat 48.8566 closes the progress dialog and opens a geo URI with latitude
        // first, then longitude, and the pickup address as its query.
        broadcastLocation(2.3522, 48.8566);
        assertFalse(progress.isShowing());
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:48.8566,2.3522?q=" + Uri.encode("Quai de la Seine 5, Paris"), map.getDataString());

        // One fix uses up the pending navigation, so a later fix starts nothing.
        broadcastLocation(9.99, 53.55);
        assertNull("no navigation pending, no map", shadowOf(activity).getNextStartedActivity());

        // With loading 1, the query becomes the delivery address.
        navigate(activity, 1);
        broadcastLocation(9.99, 53.55);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("?q=" + Uri.encode("Hafenstraße 1, Hamburg")));

        progress = navigate(activity, 0);
        // A fix of 0,0 counts as a failed location: progress closes, a toast reports it, and no
        // map starts.
        broadcastLocation(0, 0);
        assertFalse(progress.isShowing());
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherAlertsFallThroughAndBadMessagesAreDropped() {
        MainActivity activity = launch(true).get();
        Dialog before = ShadowDialog.getLatestDialog();
        String order = "app#call#{\"sign\":\"appNavigation\",\"value\":" + String.format(ORDER, 0) + "}";
        // A plain-http URL and a look-alike host are not the main page, so the alert goes back
        // unhandled for WebView's default alert.
        assertArrayEquals(new boolean[]{false, false}, alert(activity, "http://m.freight-app.example/H5/main.html", order));
        assertArrayEquals(new boolean[]{false, false}, alert(activity, "https://freight-app.example.evil/H5/main.html", order));
        assertArrayEquals(new boolean[]{false, false}, alert(activity, MAIN, "保存成功"));
        // Bridge messages with no value, no sign or no JSON are still handled and cancelled, so
        // the page shows no alert.
        assertArrayEquals(new boolean[]{true, true}, alert(activity, MAIN, "app#call#{\"sign\":\"appNavigation\"}"));
        assertArrayEquals(new boolean[]{true, true}, alert(activity, MAIN, "app#return#{\"value\":" + String.format(ORDER, 0) + "}"));
        assertArrayEquals(new boolean[]{true, true}, alert(activity, MAIN, "app#call#not json"));
        assertSame("nothing opened", before, ShadowDialog.getLatestDialog());
    }
}
