/*
 * Robolectric tests for the supplies screen, which is reached with moduleAdvanced on and the
 * camera_scan preference set before the app starts. The flow is to scan a product, enter a
 * quantity and then scan the location it goes to. The checks cover the product panel, the list of
 * the product's current locations, toasts, vibration and the stock stored by the stub server. scan
 * types a code with Enter, while cameraScan hands the code back as a scanner result. Both scan
 * helpers and quantity end with settle, which waits for the progress bar to be gone.
 */
package eu.evratix.kolektor.locations;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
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
import static org.robolectric.Shadows.shadowOf;

/** Supplies: ManageSuppliesActivity with /getProductDetails, /searchAdvancedLocation and /changeAdvancedProductLocation. */
@RunWith(RobolectricTestRunner.class)
public class SuppliesTest {
    private KolektorServer server;
    private ManageSuppliesActivity screen;

    @Before
    public void open() throws Exception {
        server = Jobs.connect("admin", "admin");
        server.data().getJSONObject("parameters").put("moduleAdvanced", true);
        // commit() writes synchronously, so the preference is stored before the main activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("camera_scan", true).commit();
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.product_management).performClick();
        ManageProductActivity product = Robolectric.buildActivity(ManageProductActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        product.findViewById(R.id.supply_management).performClick();
        screen = Robolectric.buildActivity(ManageSuppliesActivity.class, shadowOf(product).getNextStartedActivity()).setup().get();
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    /** A scan typed into the field with Enter. */
    private void scan(String code) {
        Jobs.typeAndEnter(screen, code);
        settle();
    }

    /** A scan with the camera: the scanner's result handed back to the screen. */
    private void cameraScan(String code) {
        Jobs.cameraScan(screen, code);
        settle();
    }

    private void settle() {
        Jobs.waitUntil(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** The quantity dialog: the quantity typed, then the button tapped twice (arm, then accept). */
    private void quantity(String q) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_change)).setText(q);
        d.findViewById(R.id.button_accept).performClick();
        d.findViewById(R.id.button_accept).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String locationRow(int position) {
        ListView list = screen.findViewById(R.id.list);
        // Location name in a freshly inflated row at that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.location_name)).getText().toString();
    }

    @Test
    public void aScannedProductIsPutOnTheScannedLocation() throws Exception {
        scan("3830000000017");
        assertEquals("Hammer 500 g", text(R.id.name_value));
        // The product panel stays visible while a product is waiting to be placed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_container1).getVisibility());
        quantity("4");
        assertEquals("4", text(R.id.quantity_value));
        assertEquals("Scan a location", text(R.id.suggest_operation));
        // After the quantity, the product's current locations are listed; A100 is on A-01-01.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.title_available).getVisibility());
        assertEquals("A-01-01", locationRow(0));

        // A location scanned with the camera completes the move: the panel hides and the list is
        // emptied.
        cameraScan("B-01-01");
        assertEquals("Quantity changed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.view_container1).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        // Index 1 because A-01-01 stays first; the 4 pieces are stored as a new entry for B-01-01.
        assertEquals("{\"location\":\"B-01-01\",\"quantity\":4}", server.data().getJSONArray("products")
                .getJSONObject(0).getJSONObject("stock").getJSONObject("1").getJSONArray("locations").get(1).toString());
    }

    @Test
    public void theSameProductScannedAgainListsItsLocationsOnce() throws Exception {
        scan("3830000000017");
        quantity("4");
        scan("3830000000017");
        quantity("2");
        // The second scan of the same product lists A-01-01 once, not twice.
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("A-01-01", locationRow(0));
    }

    @Test
    public void anUnknownCodeAndAQuantityTheServerRefusesAreReported() throws Exception {
        scan("999");
        assertEquals("No results for 999", ShadowToast.getTextOfLatestToast());
        // An unknown code opens no product panel.
        assertEquals(View.GONE, screen.findViewById(R.id.view_container1).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        scan("3830000000017");
        // 11 exceeds the 10 unplaced pieces, but the refusal only comes once a location is
        // scanned.
        quantity("11");
        scan("B-01-01");
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Only 10 kos of A100 are on no location.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(refused).isCancelable());
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // After the refusal the product panel remains, so the product is still waiting to be
        // placed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_container1).getVisibility());
    }
}
