/*
 * Robolectric tests for the product search screen, which is reached from the main menu through
 * product management. Each test runs against a stub server that is opened before it and stopped
 * after it. Every test opens the screen with openSearch and submits a code with search, which
 * returns once the progress bar is gone. The tests then read the resulting details dialog or list
 * through the details, image and text helpers. The first test follows one product through its
 * details, an edit, the server's stored data and label printing. The others cover a barcode shared
 * by two products and a code with no match.
 */
package eu.evratix.kolektor.create_doc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Product search (CreateDocProducts) with its details, edit and label dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {
    /**
     * Stub server created fresh for each test; its stored data is read inside synchronized
     * (server) blocks.
     */
    private KolektorServer server;

    @Before
    public void start() throws Exception {
        // Every test starts logged in with the admin credentials; stop() ends this server
        // afterwards.
        server = Jobs.connect("admin", "admin");
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    @Test
    public void aCodeShowsTheProductWhichIsEditedAndGetsLabels() throws Exception {
        CreateDocProducts cp = openSearch();
        search(cp, "A100");
        Dialog details = ShadowDialog.getLatestDialog(); // a single match opens at once
        // Label rows are keyed by their label text, so "Code", "Barcode" and the attribute names
        // come straight from the dialog, while the product name is kept under "name".
        Map<String, String> shown = details(details);
        assertEquals("A100", shown.get("Code"));
        assertEquals("3830000000017", shown.get("Barcode"));
        assertEquals("A-01-01", shown.get("Location"));
        assertEquals("Evra", shown.get("Brand"));
        assertEquals("steel", shown.get("Material"));
        // The picture sits in the adapter's last row, and the cast expects a BitmapDrawable; a
        // non-null bitmap shows that an image was actually set.
        assertNotNull(((BitmapDrawable) image(details).getDrawable()).getBitmap());

        details.findViewById(R.id.edit_product).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name_value)).setText("Hammer 600 g");
        edit.findViewById(R.id.button_positive).performClick();
        // The save is answered asynchronously, so the test waits until some dialog other than the
        // edit dialog is the latest one.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != edit);
        Dialog changed = ShadowDialog.getLatestDialog();
        assertEquals("Product updated", ((TextView) changed.findViewById(android.R.id.message)).getText().toString());
        ((android.app.AlertDialog) changed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lock the server while reading its data, as every read of the stub's data in these tests
        // does.
        synchronized (server) {
            // The first entry of the stub's products array is the A100 product searched for above.
            assertEquals("Hammer 600 g", server.data().getJSONArray("products").getJSONObject(0).getString("name"));
        }
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != changed); // the search runs again
        Dialog again = ShadowDialog.getLatestDialog();
        // The reopened details show the new name in the header row that details() records under
        // "name".
        assertEquals("Hammer 600 g", details(again).get("name"));

        again.findViewById(R.id.print_labels).performClick();
        Dialog labels = ShadowDialog.getLatestDialog();
        EditText count = labels.findViewById(R.id.labels_number_input);
        assertEquals("40", count.getText().toString()); // the stock
        count.setText("3");
        labels.findViewById(R.id.button_print).performClick();
        // Printing is asynchronous; exactly one job must reach the server before its fields are
        // read.
        Jobs.waitUntil(() -> server.printJobs().size() == 1);
        // Code and count are joined into one string, so a single assertion checks both; 3 is the
        // count typed above, replacing the default of 40.
        assertEquals("A100 x3", server.printJobs().get(0).getString("code") + " x" + server.printJobs().get(0).getInt("count"));
    }

    @Test
    public void eachProductShowsItsOwnAttributes() {
        CreateDocProducts cp = openSearch();
        search(cp, "3830000000999"); // the gloves L and XL share it
        ListView list = cp.findViewById(R.id.products_list);
        // Two matches open no dialog; the test waits until the list adapter holds both rows.
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("C400", text(list.getAdapter().getView(0, null, list), R.id.symbol_value));
        assertEquals("4.50", text(list.getAdapter().getView(0, null, list), R.id.price_value));
        // Position 0 is the L glove and position 1 the XL; the null view is accepted because only
        // the position is used here.
        list.performItemClick(null, 0, 0);
        assertEquals("L", details(ShadowDialog.getLatestDialog()).get("Size"));
        list.performItemClick(null, 1, 1);
        assertEquals("XL", details(ShadowDialog.getLatestDialog()).get("Size"));
    }

    @Test
    public void anUnknownCodeSaysNothingWasFound() {
        CreateDocProducts cp = openSearch();
        search(cp, "NOPE");
        // The toast may appear after the progress bar is hidden, so the test waits for it
        // separately.
        Jobs.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No results for NOPE", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Robolectric does not start the activities that clicks request, so each intent is taken with
     * getNextStartedActivity and built by hand: main menu, then product management, then the
     * products document screen.
     */
    private CreateDocProducts openSearch() {
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.product_management).performClick();
        ManageProductActivity menu = Robolectric.buildActivity(ManageProductActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        menu.findViewById(R.id.products_doc_button).performClick();
        return Robolectric.buildActivity(CreateDocProducts.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Typed and Enter; waits until the answer has come. */
    private static void search(CreateDocProducts cp, String code) {
        EditText input = cp.findViewById(R.id.input_product);
        input.setText(code);
        // Only a key-down Enter is dispatched with no key-up, so the search has to start on the
        // down event.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // If the bar is already gone when first checked, the wait ends at once.
        Jobs.waitUntil(() -> cp.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** The details' label rows (key to value), the name header under "name". */
    private static Map<String, String> details(Dialog details) {
        ListView list = details.findViewById(R.id.list_product);
        ListAdapter adapter = list.getAdapter();
        Map<String, String> rows = new LinkedHashMap<>();
        for (int p = 0; p < adapter.getCount(); p++) {
            View row = adapter.getView(p, null, list);
            // View type 1 marks a key/value label row; rows of any other type are skipped.
            if (adapter.getItemViewType(p) == 1) rows.put(text(row, R.id.key), text(row, R.id.value));
            // Position 2 is the name header, whose text sits in its key view; if position 2 were
            // also a label row, its value would be stored under its key as well.
            if (p == 2) rows.put("name", text(row, R.id.key));
        }
        return rows;
    }

    private static ImageView image(Dialog details) {
        ListView list = details.findViewById(R.id.list_product);
        // getView with a null convertView inflates a fresh row, so reading the last row has no
        // side effects on the shown list.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.value_image);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
