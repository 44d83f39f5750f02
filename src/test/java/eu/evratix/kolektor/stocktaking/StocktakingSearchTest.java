/*
 * Exercises the free-count screen, where entered codes become rows of name and counted quantity
 * that are sent as a new inventory document to the server from Jobs.connect. The helpers reach the
 * screen the way a user does: main screen, stocktaking menu, then one of its buttons. They type
 * codes, lay out the list so its rows exist as views, read those rows, press buttons of the newest
 * dialog and look up a created document in the server's data. The tests cover sending, changing
 * and removing a row, a code shared by two products, the decrease-mode preference and an unknown
 * code in the middle of a count.
 */
package eu.evratix.kolektor.stocktaking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.stubs.KolektorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the free count, sent as a new inventory document. */
@RunWith(RobolectricTestRunner.class)
public class StocktakingSearchTest {
    private KolektorServer server;

    @After
    public void stop() {
        Jobs.stop(server);
    }

    /** Main menu, stocktaking, one of its two buttons. */
    private static Intent fromMenu(int button) {
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.stocktaking).performClick();
        // The menu is built from the intent the main screen started, so it gets the same extras;
        // what comes back is the intent the chosen button starts, not yet a running activity.
        Activity menu = Robolectric.buildActivity(StocktakingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        menu.findViewById(button).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    private static StocktakingSearchActivity openFreeCount() {
        return Robolectric.buildActivity(StocktakingSearchActivity.class, fromMenu(R.id.stocktaking_search)).setup().get();
    }

    private static void typeAndEnter(Activity search, String code) {
        EditText input = search.findViewById(R.id.inputEAN);
        input.setText(code);
        // A single ACTION_DOWN of Enter submits the code; callers read the rows only after
        // Jobs.settle() returns.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Jobs.settle();
    }

    private static List<View> rowViews(Activity search) {
        RecyclerView items = search.findViewById(R.id.listItems);
        // The rows exist as child views only after measure and layout, so the list is given 1080
        // by 5000 pixels, tall enough for the few rows these tests add; a row laid out beyond that
        // height would not be a child and would be missed.
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) rows.add(items.getChildAt(i));
        return rows;
    }

    /** Each row as "name counted". */
    private static List<String> rows(Activity search) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(search)) {
            // Joins the name and quantity views with one space, giving strings such as "Hammer 500
            // g 2.00", where the counted quantity shows two decimals.
            rows.add(((TextView) row.findViewById(R.id.inputName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.inputQuantityScanned)).getText());
        }
        return rows;
    }



    /**
     * Presses AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE of the dialog ShadowDialog reports as
     * shown last, so it must be called while the dialog to answer is still the newest one.
     */
    private static void clickInLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Jobs.waitUntil(() -> true);
    }

    /** The server's inventory document with this number, or null. */
    private JSONObject documentNumbered(String number) throws Exception {
        // The server's request threads work on the same JSON under the server's own lock, so the
        // search holds that lock too, as data() asks.
        synchronized (server) {
            JSONArray all = server.data().getJSONArray("documents");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("number").equals(number)) return all.getJSONObject(i);
            }
        }
        // A null here makes the caller's next getString or getJSONArray throw instead of failing
        // an assertion.
        return null;
    }

    @Test
    public void aFreeCountIsSentAsANewInventoryDocumentThatTheListThenShows() throws Exception {
        server = Jobs.connect("admin", "admin");
        // Stored before the screen is built; this test's third code then comes in through
        // Jobs.cameraScan.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("camera_scan", true).apply();
        StocktakingSearchActivity search = openFreeCount();

        typeAndEnter(search, "3830000000017");
        // A keyboard-wedge scanner while the code field lacks focus.
        search.findViewById(R.id.listItems).requestFocus();
        // These keys go to the focused list, not the code field, and spell a thirteen-digit code
        // followed by Enter; three scans in all end as two rows, one product counted twice.
        for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER}) {
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        Jobs.settle();
        Jobs.cameraScan(search, "3830000000031");
        Jobs.settle();
        assertEquals(Arrays.asList("Hammer 500 g 2.00", "Wood screws 4x40 1.00"), rows(search));

        search.findViewById(R.id.confirmCreateDoc).performClick();
        // Jobs.dialogTexts() is also the assertion message, so a failure shows what the dialogs
        // said.
        assertTrue(Jobs.dialogTexts(), Jobs.dialogTexts().contains("Send the document?"));
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // The stub numbers a created inventory document with its document type as prefix and a
        // four-digit counter one above the highest number with that prefix, so "IWc-0001" means
        // the screen sent type IWc and no earlier IWc document exists.
        Jobs.waitUntil(() -> Jobs.dialogTexts().contains("IWc-0001"));
        JSONObject created = documentNumbered("IWc-0001");
        assertEquals("inventory", created.getString("kind"));
        JSONArray lines = created.getJSONArray("items");
        // The stub keeps only sent items with a quantity above zero, in sent order, so the two
        // lines follow the rows: product 1 with 2 counted, then product 3.
        assertEquals(2, lines.length());
        assertEquals(1, lines.getJSONObject(0).getInt("productId"));
        assertEquals(2, lines.getJSONObject(0).getInt("quantity"));
        assertEquals(3, lines.getJSONObject(1).getInt("productId"));
        // The second positive click answers the success dialog, after which the screen finishes.
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(search.isFinishing());

        Activity documents = Robolectric.buildActivity(StocktakingListDocActivity.class, fromMenu(R.id.stocktaking_list)).setup().get();
        ListView list = documents.findViewById(R.id.documentsListView);
        Jobs.waitUntil(() -> list.getAdapter() != null);
        // The stub lists the open inventory documents of the warehouse in stored order and appends
        // a created one at the end, so the new document is the last of three entries, at index 2.
        assertEquals(3, list.getAdapter().getCount());
        View third = list.getAdapter().getView(2, null, list);
        assertEquals("IWc-0001", ((TextView) third.findViewById(R.id.input_number)).getText().toString());
    }

    @Test
    public void aRowIsChangedAndRemovedFromItsMenu() throws Exception {
        server = Jobs.connect("admin", "admin");
        StocktakingSearchActivity search = openFreeCount();
        typeAndEnter(search, "3830000000017");

        // The long click opens the row's context menu; the item is then chosen by calling
        // onContextItemSelected directly with a RoboMenuItem of that id.
        rowViews(search).get(0).performLongClick();
        search.onContextItemSelected(new RoboMenuItem(R.id.product_modify));
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.quantity_input)).setText("5");
        change.findViewById(R.id.button_accept).performClick();
        change.findViewById(R.id.button_accept).performClick();
        assertEquals(Collections.singletonList("Hammer 500 g 5.00"), rows(search));

        search.onBackPressed();
        assertTrue(Jobs.dialogTexts().contains("The document has not been sent. Exit anyway?"));
        // With unsent rows, back asks before leaving; the negative answer keeps the screen open so
        // the same row can then be removed.
        clickInLatestDialog(AlertDialog.BUTTON_NEGATIVE);

        rowViews(search).get(0).performLongClick();
        search.onContextItemSelected(new RoboMenuItem(R.id.product_remove2));
        assertTrue(Jobs.dialogTexts().contains("Remove this item from the document?"));
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), rows(search));
    }

    @Test
    public void aCodeOfSeveralProductsLetsTheUserChooseOne() throws Exception {
        server = Jobs.connect("admin", "admin");
        StocktakingSearchActivity search = openFreeCount();
        // This code belongs to two products, so a chooser with both appears instead of a row.
        typeAndEnter(search, "3830000000999");
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView products = chooser.findViewById(R.id.positions_list);
        assertEquals(2, products.getAdapter().getCount());
        // Picking position 1 adds that product, counted once.
        shadowOf(products).performItemClick(1);
        Jobs.waitUntil(() -> true);
        assertEquals(Collections.singletonList("Work gloves XL 1.00"), rows(search));
    }

    @Test
    public void decreaseModeFromThePreferenceTakesOnePerScan() throws Exception {
        server = Jobs.connect("admin", "admin");
        // Stored before the screen is built; with this mode one scan takes one off instead of
        // adding one, so a product not yet counted gets no row.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("inv_doc_scan", 1).apply();
        StocktakingSearchActivity search = openFreeCount();
        typeAndEnter(search, "3830000000017");
        assertEquals(Collections.emptyList(), rows(search));

        search.findViewById(R.id.confirmCreateDoc).performClick();
        // With no rows there is nothing to confirm and the screen says "No items" instead.
        assertTrue(Jobs.dialogTexts(), Jobs.dialogTexts().contains("No items"));
    }

    @Test
    public void theCountedRowsCanBeSentAfterAnUnknownCode() throws Exception {
        server = Jobs.connect("admin", "admin");
        StocktakingSearchActivity search = openFreeCount();
        typeAndEnter(search, "3830000000017");
        // No product has this code, so the screen shows a not-found dialog; the row counted before
        // it stays, and the sent document has that one line.
        typeAndEnter(search, "999");
        assertTrue(Jobs.dialogTexts(), Jobs.dialogTexts().contains("The scanned code was not found"));
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);

        search.findViewById(R.id.confirmCreateDoc).performClick();
        assertTrue(Jobs.dialogTexts(), Jobs.dialogTexts().contains("Send the document?"));
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> Jobs.dialogTexts().contains("IWc-0001"));
        assertEquals(1, documentNumbered("IWc-0001").getJSONArray("items").length());
    }
}
