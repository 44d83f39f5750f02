/*
 * Robolectric tests for the advanced location screen, which the menu opens once the stub server's
 * parameters enable moduleAdvanced. open() sets that flag before the app starts, walks from the
 * main menu through product management and asserts that the intent targets
 * ManageAdvancedLocationsActivity. Tests scan codes with Jobs.typeAndEnter and answer the
 * quantity, mask and lock prompts. They then check the screen's texts, list rows, toasts,
 * vibration and the stock the stub server has stored. scan and enter both finish with settle,
 * which waits for the progress bar to be gone before anything is read.
 */
package eu.evratix.kolektor.locations;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.manage_product.ManageProductActivity;
import eu.evratix.kolektor.stubs.KolektorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Advanced location management: ManageAdvancedLocationsActivity with DialogAdvancedLocation and MaskDialog. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedLocationsTest {
    private KolektorServer server;
    /**
     * Activity under test, built in open() and read by every helper.
     */
    private ManageAdvancedLocationsActivity screen;

    @Before
    public void open() throws Exception {
        server = Jobs.connect("admin", "admin");
        // The flag must be in the server's data before Jobs.startMain, so the location button
        // leads to the advanced screen, as asserted below.
        server.data().getJSONObject("parameters").put("moduleAdvanced", true);
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.product_management).performClick();
        ManageProductActivity product = Robolectric.buildActivity(ManageProductActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        product.findViewById(R.id.location_management).performClick();
        Intent intent = shadowOf(product).getNextStartedActivity();
        // Without this check a wrong route would fail later with less clear errors.
        assertEquals(ManageAdvancedLocationsActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ManageAdvancedLocationsActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    /** A keyboard-wedge scan: the code typed into the field, then Enter; waits for the requests. */
    private void scan(String code) {
        Jobs.typeAndEnter(screen, code);
        settle();
    }

    private void settle() {
        // Shared wait after every scan or button, so assertions see the finished request.
        Jobs.waitUntil(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** In the quantity dialog: types the quantity and taps the button. */
    private void enter(String quantity, int button) {
        // The quantity dialog is the latest dialog; the same dialog object is used for a retry
        // after a rejected entry.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_change)).setText(quantity);
        d.findViewById(button).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String quantityInRow(int position) {
        ListView list = screen.findViewById(R.id.list);
        // Reads the quantity view of a freshly inflated row at that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.quantity_value)).getText().toString();
    }

    /**
     * Finds a location by name in the first warehouse's list; it returns null when absent, so a
     * missing location fails at the caller's getInt.
     */
    private JSONObject known(String location) throws Exception {
        synchronized (server) {
            JSONArray all = server.data().getJSONArray("warehouses").getJSONObject(0).getJSONArray("locations");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("location").equals(location)) return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void stockIsAddedToAndTakenFromTheScannedLocation() throws Exception {
        scan("A-01-01");
        assertEquals("Location: A-01-01", ShadowToast.getTextOfLatestToast());
        assertEquals("A-01-01", text(R.id.location_name));
        assertEquals("Scan a product or a location", text(R.id.suggest_operation));
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        // A-01-01 holds one product with 30, shown with two decimals.
        assertEquals("30.00", quantityInRow(0));

        scan("3830000000017");
        Dialog d = ShadowDialog.getLatestDialog();
        // At A-01-01 the take-off button is offered; at B-01-01 in the refusal test it is hidden.
        assertEquals(View.VISIBLE, d.findViewById(R.id.button_location_get).getVisibility());
        // "." is not a number: a toast reports it, and the dialog stays open so the next entry
        // goes into the same dialog.
        enter(".", R.id.button_location_add);
        assertEquals("Invalid number format", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        enter("5", R.id.button_location_add);
        // 30 + 5 = 35.00.
        assertEquals("35.00", quantityInRow(0));

        scan("3830000000017");
        enter("3", R.id.button_location_get);
        // 35 − 3 = 32, shown as 32.00 and stored on the server as the integer 32 under warehouse
        // "1".
        assertEquals("32.00", quantityInRow(0));
        assertEquals("{\"location\":\"A-01-01\",\"quantity\":32}", server.data().getJSONArray("products")
                .getJSONObject(0).getJSONObject("stock").getJSONObject("1").getJSONArray("locations").get(0).toString());
    }

    @Test
    public void aMaskThatExpandsAsksForTheRestAndAnEmptyLocationCanBeLocked() throws Exception {
        // P12 is not a full location, so a mask dialog titled with the scanned part asks for the
        // rest; appending "3" gives P123.
        scan("P12");
        Dialog mask = ShadowDialog.getLatestDialog();
        assertEquals("P12", ((TextView) mask.findViewById(R.id.title_location)).getText().toString());
        ((EditText) mask.findViewById(R.id.input_notes)).setText("3");
        mask.findViewById(R.id.apply_note).performClick();
        settle();
        assertEquals("P123", text(R.id.location_name));
        assertEquals("This location is unlocked", text(R.id.empty_title));

        // Tapping the empty-location button locks P123: the title and button text switch, and the
        // server stores disabled = 1.
        screen.findViewById(R.id.empty_button).performClick();
        settle();
        assertEquals("This location is locked", text(R.id.empty_title));
        assertEquals("Unlock", text(R.id.empty_button));
        assertEquals(1, known("P123").getInt("disabled"));
    }

    @Test
    public void aProductNeedsALocationFirstAndTheServersRefusalIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        scan("3830000000031");
        assertEquals("Scan a location first", message(ShadowDialog.getLatestDialog()));
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        scan("B-01-01");
        scan("3830000000017");
        // At B-01-01 only adding is offered.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button_location_get).getVisibility());
        // 11 exceeds the 10 pieces the server reports as unplaced, so it refuses; the refusal
        // comes in an AlertDialog that cannot be cancelled.
        enter("11", R.id.button_location_add);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Only 10 kos of A100 are on no location.", message(refused));
        assertFalse(shadowOf(refused).isCancelable());
    }

    private static String message(Dialog d) {
        // Text of a dialog's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
