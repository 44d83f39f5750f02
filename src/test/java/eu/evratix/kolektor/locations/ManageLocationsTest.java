/*
 * Robolectric tests for the simple location screen, which the menu opens when moduleAdvanced is
 * not set. connect() starts a server, and each test calls open() itself, optionally choosing a
 * warehouse on the main screen first. scan types a code and waits until the progress bar is gone
 * and either the row count changed or a new dialog became the latest. rows() flattens each row's
 * visible texts into one string, so whole rows are compared as single lines. Confirming sends the
 * changes, and locationsOf reads the result back from the server's stored stock per product and
 * warehouse.
 */
package eu.evratix.kolektor.locations;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.AppStartTest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Simple location management: ManageLocationsActivity with /getProductDetails and /changeProductLocation. */
@RunWith(RobolectricTestRunner.class)
public class ManageLocationsTest {
    private KolektorServer server;
    private ManageLocationsActivity screen;

    @Before
    public void connect() throws Exception {
        server = Jobs.connect("admin", "admin");
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    /** Main menu, product management, location management, as the user goes. */
    private void open(int warehousePosition) throws Exception {
        MainActivity main = Jobs.startMain();
        // Position 0 keeps the main screen's default warehouse; any other position is selected on
        // the spinner before navigating.
        if (warehousePosition > 0) {
            ((Spinner) main.findViewById(R.id.typeStock)).setSelection(warehousePosition);
            Jobs.waitUntil(() -> true);
        }
        main.findViewById(R.id.product_management).performClick();
        ManageProductActivity product = Robolectric.buildActivity(ManageProductActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        product.findViewById(R.id.location_management).performClick();
        Intent intent = shadowOf(product).getNextStartedActivity();
        // Without moduleAdvanced the menu must lead to the simple screen.
        assertEquals(ManageLocationsActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ManageLocationsActivity.class, intent).setup().get();
    }

    /** A keyboard-wedge scan: the code typed into the field, then Enter. */
    private void scan(String code) {
        // Snapshot of the dialog and row count before the scan, so the wait can tell that the scan
        // was answered.
        Dialog before = ShadowDialog.getLatestDialog();
        int rows = rows().size();
        Jobs.typeAndEnter(screen, code);
        // Either change ends the wait: scanning a product already listed leaves three rows but
        // shows a new dialog, while a location scan fills the list.
        Jobs.waitUntil(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && (rows().size() != rows || ShadowDialog.getLatestDialog() != before));
    }

    /** The rows as shown: the texts of each row's views. */
    private List<String> rows() {
        ListView list = screen.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // The adapter is null until the first lookup, and then an empty list is returned.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Separate TextViews are joined with spaces and runs of whitespace collapsed, giving
            // rows like "Hammer 500 g A100 3830000000017 40.00".
            rows.add(texts(adapter.getView(i, null, list)).trim().replaceAll("\\s+", " "));
        }
        return rows;
    }

    private static String texts(View v) {
        // Views that are hidden or gone, together with their children, add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView is treated as a leaf; its text is followed by one space as a separator.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup yields an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the locations array stored for the product id in the given warehouse key; an unknown
     * id fails the test with AssertionError.
     */
    private JSONArray locationsOf(int productId, String warehouse) throws Exception {
        synchronized (server) {
            JSONArray products = server.data().getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                if (p.getInt("id") == productId) return p.getJSONObject("stock").getJSONObject(warehouse).getJSONArray("locations");
            }
        }
        throw new AssertionError("no product " + productId);
    }

    @Test
    public void productScannedIntoALocationIsMovedThereOnConfirm() throws Exception {
        open(0);
        scan("B-01-01");
        assertEquals("Found 1 products in location B-01-01", ShadowToast.getTextOfLatestToast());
        // The list holds the location header, the section title and one row per product already
        // there.
        assertEquals(List.of("B-01-01", "Products in the location", "Wood screws 4x40 B300 3830000000031 200.00"), rows());
        assertEquals("Scan a product", ((TextView) screen.findViewById(R.id.suggest_operation)).getText().toString());

        scan("3830000000017");
        // The scanned product goes under a second section: its title is row 3 and the product is
        // row 4.
        assertEquals("Hammer 500 g A100 3830000000017 40.00", rows().get(4));
        assertEquals("Newly added products", rows().get(3));

        screen.findViewById(R.id.confirmButton).performClick();
        // The confirmation answer is asynchronous; the test waits until an AlertDialog is showing.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location of A100 changed.", message(done));
        assertEquals("B-01-01", locationsOf(1, "1").getJSONObject(0).getString("location"));

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the result clears the list; scanning the location again now finds two
        // products.
        Jobs.waitUntil(() -> rows().isEmpty());
        scan("B-01-01");
        assertEquals("Found 2 products in location B-01-01", ShadowToast.getTextOfLatestToast());
        // The row list is passed as the message, so a failure shows what was actually listed.
        assertTrue(rows().toString(), rows().contains("Hammer 500 g A100 3830000000017 40.00"));
    }

    @Test
    public void aSendCutShortByAnEndedSessionGoesOutOnceTheUserLogsInAgain() throws Exception {
        // The app starts on a stored shared connection and the user then logs in as Ana.
        AppStartTest.storeConnection(server.url(), "shared", "shared");
        Robolectric.buildActivity(MainActivity.class).setup();
        Jobs.logInAsAna();
        open(0);
        scan("B-01-01");
        scan("3830000000017");
        // Ending the server sessions makes the confirm fail for lack of a session; after Ana logs
        // in again and pending work settles, the move is stored.
        server.endSessions();
        screen.findViewById(R.id.confirmButton).performClick();
        Jobs.logInAsAna();
        Jobs.settle();
        assertEquals("B-01-01", locationsOf(1, "1").getJSONObject(0).getString("location"));
    }

    /** The warehouse chosen on the main screen reaches the lookups. */
    @Test
    public void lookupsUseTheWarehouseChosenOnTheMainScreen() throws Exception {
        // Warehouse position 1 is used, and S-01-01 there holds A100 with 5.00.
        open(1);
        scan("S-01-01");
        assertEquals("Found 1 products in location S-01-01", ShadowToast.getTextOfLatestToast());
        assertEquals("Hammer 500 g A100 3830000000017 5.00", rows().get(2));
    }

    @Test
    public void withMultipleLocationsAProductIsAddedToOneLocationAndAnotherTakenOff() throws Exception {
        // Set before open() so the screen is built with multiple locations allowed.
        server.data().getJSONObject("parameters").put("allowMultipleLocations", true);
        open(0);
        scan("A-01-02");
        // With multiple locations allowed, a product's row also lists its other locations.
        assertEquals("Screwdriver set A200 3830000000024 25.00 Other locations: B-02-01", rows().get(2));
        scan("3830000000017");
        // Removing an existing row marks it red instead of dropping it; it will be taken off this
        // location on confirm.
        remove(2);
        assertEquals(ContextCompat.getColor(screen, R.color.red_light), background(2));

        screen.findViewById(R.id.confirmButton).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The product already has locations. Replace them with the new location, or add it to them?", message(choice));
        // The negative button adds rather than replaces: A100 keeps A-01-01 with 30 and gains
        // A-01-02 with 0, while A200 is left with only B-02-01.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != choice && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[{\"location\":\"A-01-01\",\"quantity\":30},{\"location\":\"A-01-02\",\"quantity\":0}]",
                locationsOf(1, "1").toString());
        assertEquals("[{\"location\":\"B-02-01\",\"quantity\":5}]", locationsOf(2, "1").toString());
    }

    @Test
    public void leavingWithChangesAsksFirstAndRowsAreDroppedOrTakenOffTheLocation() throws Exception {
        open(0);
        scan("B-01-01");
        scan("3830000000017");
        // Back with unsent changes asks first; the negative answer keeps the screen open.
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Jobs.waitUntil(() -> !ask.isShowing());
        assertFalse(screen.isFinishing());

        // A newly added row is dropped outright, which leaves the original three rows.
        remove(4);
        assertEquals(List.of("B-01-01", "Products in the location", "Wood screws 4x40 B300 3830000000031 200.00"), rows());
        remove(2);
        assertEquals(ContextCompat.getColor(screen, R.color.red_light), background(2));

        screen.findViewById(R.id.confirmButton).performClick();
        Jobs.settle();
        // The product marked red, id 3 in the stub, ends with no locations in warehouse "1".
        assertEquals("[]", locationsOf(3, "1").toString());
    }

    @Test
    public void lookupsTheServerRefusesOrThatRepeatARowShowADialog() throws Exception {
        open(0);
        scan("3830000000017");
        // A product code scanned with no location chosen is rejected with a dialog and adds no
        // rows.
        assertEquals("'3830000000017' is a product, not a location.", message(ShadowDialog.getLatestDialog()));
        assertTrue(rows().isEmpty());
        scan("B-01-01");
        scan("999");
        assertEquals("No product found for '999'.", message(ShadowDialog.getLatestDialog()));
        scan("3830000000031");
        assertEquals("This product is already on the list", message(ShadowDialog.getLatestDialog()));
        // Neither the unknown code nor the duplicate adds a row.
        assertEquals(3, rows().size());
    }

    /** The row's remove button, as the user taps it. */
    private void remove(int position) {
        ListView list = screen.findViewById(R.id.list);
        // Taps the remove button in a freshly inflated view for that position.
        list.getAdapter().getView(position, null, list).findViewById(R.id.button_remove).performClick();
    }

    private int background(int position) {
        ListView list = screen.findViewById(R.id.list);
        // The cast expects the row background to be a plain ColorDrawable.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }
}
