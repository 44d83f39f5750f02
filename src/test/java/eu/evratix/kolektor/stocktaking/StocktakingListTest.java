/*
 * Covers the list of inventory documents to verify and the counting of one of them. Each test logs
 * into the stub server with Jobs.connect, opens the document list from the main menu through
 * openDocumentList, then opens a document through open. The counting screen is then driven by
 * typed, wedge and camera scans, context-menu items and dialogs. Results are read two ways: rows
 * renders the shown rows as text after forcing a layout, and document and serverLocations find
 * entries in the stub's data while holding the server's lock. stop pauses and stops the open
 * counting screen before it stops the server.
 */
package eu.evratix.kolektor.stocktaking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2, J3: the inventory documents to verify, and the verification of one. */
@RunWith(RobolectricTestRunner.class)
public class StocktakingListTest {
    private KolektorServer server;
    /**
     * Kept so a test can pause and resume the document list to make it reload.
     */
    private ActivityController<StocktakingListDocActivity> docsScreen;
    private StocktakingListDocActivity docs;

    /**
     * Set by open. stop skips closing the counting screen while this is still null.
     */
    private ActivityController<StocktakingListActivity> listScreen;

    @After
    public void stop() {
        // Leaving the open document stops its minute ping timer.
        if (listScreen != null) listScreen.pause().stop();
        Jobs.stop(server);
    }

    /** Main menu, stocktaking, the document list, loaded. */
    private ListView openDocumentList() {
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.stocktaking).performClick();
        // Robolectric only records each start, so every screen is built from the intent its
        // predecessor recorded.
        Activity menu = Robolectric.buildActivity(StocktakingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        menu.findViewById(R.id.stocktaking_list).performClick();
        docsScreen = Robolectric.buildActivity(StocktakingListDocActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        docs = docsScreen.get();
        ListView documents = docs.findViewById(R.id.documentsListView);
        // The wait ends once the list has an adapter, which the tests take as the documents having
        // loaded.
        Jobs.waitUntil(() -> documents.getAdapter() != null);
        return documents;
    }

    /** Taps a document, answers the saved-count question and waits for its items. */
    private StocktakingListActivity open(ListView documents, int row, boolean loadSaved) {
        // Tapping a document first asks whether to continue from the saved count: positive loads
        // that count, negative starts without it.
        shadowOf(documents).performItemClick(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(loadSaved ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.waitUntil(() -> true);
        Intent intent = shadowOf(docs).getNextStartedActivity();
        listScreen = Robolectric.buildActivity(StocktakingListActivity.class, intent).setup();
        StocktakingListActivity list = listScreen.get();
        RecyclerView items = list.findViewById(R.id.list);
        // The wait ends when items have arrived or when the screen shows a dialog instead.
        Jobs.waitUntil(() -> items.getAdapter().getItemCount() > 0 || ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    private static List<View> rowViews(Activity list) {
        RecyclerView items = list.findViewById(R.id.list);
        // RecyclerView creates row views only during layout. It is therefore measured and laid out
        // at 1080 by 5000 pixels, which leaves room for the few rows these documents have.
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Only children with an inputName view are item rows; children of any other kind are
            // left out.
            if (items.getChildAt(i).findViewById(R.id.inputName) != null) rows.add(items.getChildAt(i));
        }
        return rows;
    }

    /** Each shown row as "name counted", with " @location" when a location is shown. */
    private static List<String> rows(Activity list) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(list)) {
            TextView location = row.findViewById(R.id.item_location);
            // For example, a hammer counted twice at A-01-01 reads "Hammer 500 g 2.00 @A-01-01".
            rows.add(text(row, R.id.inputName) + " " + text(row, R.id.inputQuantityLeft)
                    + (location.getVisibility() == View.VISIBLE ? " @" + location.getText() : ""));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Every text a dialog shows. */


    private static void typeAndEnter(Activity list, String code) {
        EditText input = list.findViewById(R.id.inputEanTest);
        input.setText(code);
        // Enter on the code field submits the text as one scan.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Jobs.waitUntil(() -> true);
    }

    private JSONObject document(String id) throws Exception {
        // Returns the JSONObject held in the stub's data itself, so later changes the server makes
        // to it show up in the caller's reads.
        synchronized (server) {
            JSONArray all = server.data().getJSONArray("documents");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no document " + id);
    }

    @Test
    public void theListShowsTheInventoryDocumentsAndYesStartsFromTheSavedCount() throws Exception {
        server = Jobs.connect("admin", "admin");
        ListView documents = openDocumentList();
        // The stub holds two inventory documents to verify, and the second one is INV-0002.
        assertEquals(2, documents.getAdapter().getCount());
        View second = documents.getAdapter().getView(1, null, documents);
        assertEquals("INV-0002", text(second, R.id.input_number));
        assertEquals("Shelf B, partly counted", text(second, R.id.input_notes));

        // Answering yes takes the saved counts: 150 wood screws and no wall plugs.
        StocktakingListActivity list = open(documents, 1, true);
        assertEquals("INV-0002", ((TextView) list.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals(Arrays.asList("Wood screws 4x40 150.00 @B-01-01", "Wall plugs 6 mm 0.00 @B-01-02"), rows(list));
    }

    @Test
    public void scansCountByTypingWedgeAndCameraInTheChosenMode() throws Exception {
        server = Jobs.connect("admin", "admin");
        // Both preferences are stored before the screen opens, so it starts with them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("camera_scan", true)
                .putBoolean("inv_rel_quantity", true).apply();
        StocktakingListActivity list = open(openDocumentList(), 0, false);
        assertEquals(Arrays.asList("Hammer 500 g 0.00 @A-01-01", "Screwdriver set 0.00 @A-01-02"), rows(list));

        // Three scans follow: one typed, one through the wedge and one through the camera, each
        // adding 1 in the default mode.
        typeAndEnter(list, "3830000000017");
        // A keyboard-wedge scanner types the code "a200" and Enter into the focused code field.
        for (int key : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER}) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        Jobs.cameraScan(list, "2900000000013");
        Jobs.waitUntil(() -> true);
        // The three scans give the hammer 2 and the screwdriver set 1.
        assertEquals(Arrays.asList("Hammer 500 g 2.00 @A-01-01", "Screwdriver set 1.00 @A-01-02"), rows(list));

        // Decrease mode takes one off per scan, so the hammer goes from 2 to 1.
        list.onContextItemSelected(new RoboMenuItem(R.id.mode_decrease));
        typeAndEnter(list, "3830000000017");
        assertEquals("Hammer 500 g 1.00 @A-01-01", rows(list).get(0));

        list.onContextItemSelected(new RoboMenuItem(R.id.mode_custom));
        typeAndEnter(list, "3830000000017");
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.input_change)).setText("5");
        // Accept is tapped twice. The result 1 + 5 = 6 shows that the second tap adds nothing.
        amount.findViewById(R.id.button_accept).performClick();
        amount.findViewById(R.id.button_accept).performClick();
        assertEquals("Hammer 500 g 6.00 @A-01-01", rows(list).get(0));
    }

    @Test
    public void unknownCodesAreReportedAndAnOvercountIsAskedFor() throws Exception {
        server = Jobs.connect("admin", "admin");
        // The hammer's expected quantity becomes 1, so a second hammer scan goes past it.
        document("3001").getJSONArray("items").getJSONObject(0).put("quantity", 1);
        // The phone is set to vibrate: the test device has no notification sound to play.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        StocktakingListActivity list = open(openDocumentList(), 0, false);

        typeAndEnter(list, "3830000000031");
        // A code that is not on document 3001 is reported in a dialog, and the dialog texts serve
        // as the failure message.
        assertTrue(Jobs.dialogTexts(), Jobs.dialogTexts().contains("The scanned code is not on this document"));
        typeAndEnter(list, "3830000000017");
        typeAndEnter(list, "3830000000017");
        // The first hammer scan reaches the expected 1. The second asks before going over and
        // leaves the count at 1.
        assertTrue(Jobs.dialogTexts(), Jobs.dialogTexts().contains("Quantity exceeded"));
        assertEquals("Hammer 500 g 1.00 @A-01-01", rows(list).get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> true);
        // Confirming the question counts the scan, so the hammer goes from 1 to 2.
        assertEquals("Hammer 500 g 2.00 @A-01-01", rows(list).get(0));
    }

    @Test
    public void decreaseModeFromThePreferenceTakesOnePerScan() throws Exception {
        server = Jobs.connect("admin", "admin");
        // inv_rel_scan 1 opens the screen in decrease mode, so one scan takes the saved 150 wood
        // screws to 149.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("inv_rel_scan", 1).apply();
        StocktakingListActivity list = open(openDocumentList(), 1, true);
        typeAndEnter(list, "3830000000031");
        assertEquals("Wood screws 4x40 149.00 @B-01-01", rows(list).get(0));
    }

    @Test
    public void sendingClosesTheDocumentAndTheListReloads() throws Exception {
        server = Jobs.connect("admin", "admin");
        ListView documents = openDocumentList();
        StocktakingListActivity list = open(documents, 0, false);
        typeAndEnter(list, "3830000000017");
        list.findViewById(R.id.confirmButton).performClick();
        // Only the hammer is counted, so confirming warns that the document is incomplete, and yes
        // sends it anyway.
        assertTrue(Jobs.dialogTexts().contains("Document incomplete"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result dialog that follows the send names the document.
        Jobs.waitUntil(() -> Jobs.dialogTexts().contains("INV-0001"));

        JSONObject sent = document("3001");
        assertEquals("closed", sent.getString("status"));
        // The stub stored the document as closed with the counts sent: 1 hammer and 0 screwdriver
        // sets.
        assertEquals(1, sent.getJSONArray("items").getJSONObject(0).getInt("counted"));
        assertEquals(0, sent.getJSONArray("items").getJSONObject(1).getInt("counted"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> true);
        assertTrue(list.isFinishing());

        // Back on the list, it reloads without the sent document.
        assertTrue(StocktakingListDocActivity.refreshView);
        // The resume clears the static refreshView flag that sending set, and the list reloads
        // with only INV-0002.
        docsScreen.pause().resume();
        assertFalse(StocktakingListDocActivity.refreshView);
        Jobs.waitUntil(() -> documents.getAdapter().getCount() == 1);
        assertEquals("INV-0002", text(documents.getAdapter().getView(0, null, documents), R.id.input_number));
    }

    @Test
    public void theDocumentIsHeldWhileOpenAndReleasedOnBack() throws Exception {
        server = Jobs.connect("admin", "admin");
        StocktakingListActivity list = open(openDocumentList(), 0, false);
        JSONObject held = document("3001");
        // Opening the document puts a hold on it in the stub.
        assertTrue(held.has("hold"));

        // The ping timer's minute, run now: the server's hold is renewed.
        synchronized (server) {
            // until is set back to 1, so a renewal shows as any larger value.
            held.getJSONObject("hold").put("until", 1);
        }
        // The ping manager and its runnable are private fields, reached by name through
        // reflection.
        Object pings = field(list, "pingManager");
        ((Runnable) field(pings, "pingServer")).run();
        Jobs.waitUntil(() -> {
            synchronized (server) {
                return held.optJSONObject("hold").optLong("until") > 1;
            }
        });

        // Back releases the hold and sets refreshView, so the document list reloads on its next
        // resume.
        list.onBackPressed();
        assertTrue(list.isFinishing());
        Jobs.waitUntil(() -> {
            synchronized (server) {
                return !held.has("hold");
            }
        });
        assertTrue(StocktakingListDocActivity.refreshView);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aRowsLocationIsChangedFromItsMenu() throws Exception {
        server = Jobs.connect("admin", "admin");
        StocktakingListActivity list = open(openDocumentList(), 0, false);
        rowViews(list).get(0).performLongClick();
        // After the long press on the first row, the menu item is passed straight to
        // onContextItemSelected.
        list.onContextItemSelected(new RoboMenuItem(R.id.modify_location));
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input_notes)).setText("B-02-01");
        notes.findViewById(R.id.apply_note).performClick();
        Jobs.waitUntil(() -> rows(list).get(0).endsWith("@B-02-01"));
        synchronized (server) {
            JSONObject hammer = server.data().getJSONArray("products").getJSONObject(0);
            // Product 0 is the hammer, and its stock entry under key "1" now holds the new
            // location code.
            assertEquals("B-02-01", hammer.getJSONObject("stock").getJSONObject("1").getJSONArray("locations")
                    .getJSONObject(0).getString("location"));
        }
    }

    @Test
    public void sortsByItsOwnKeyInTheChosenDirection() throws Exception {
        server = Jobs.connect("admin", "admin");
        // inv_rel_sort 3 picks the screen's own sort key; descending then puts the screwdriver set
        // before the hammer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("inv_rel_sort", 3).apply();
        StocktakingListActivity list = open(openDocumentList(), 0, false);
        list.onContextItemSelected(new RoboMenuItem(R.id.sort_descending));
        assertEquals(Arrays.asList("Screwdriver set 0.00 @A-01-02", "Hammer 500 g 0.00 @A-01-01"), rows(list));
    }

    /** The location cells of a row in multiple-locations mode. */
    private static List<View> locationCells(View row) {
        RecyclerView cells = row.findViewById(R.id.location_items);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) views.add(cells.getChildAt(i));
        return views;
    }

    /**
     * Reads the location codes of one product from its stock entry "1" in the stub, in stored
     * order, while holding the server's lock.
     */
    private List<String> serverLocations(int productIndex) throws Exception {
        synchronized (server) {
            JSONArray locations = server.data().getJSONArray("products").getJSONObject(productIndex)
                    .getJSONObject("stock").getJSONObject("1").getJSONArray("locations");
            List<String> codes = new ArrayList<>();
            for (int i = 0; i < locations.length(); i++) codes.add(locations.getJSONObject(i).getString("location"));
            return codes;
        }
    }

    @Test
    public void multipleLocationsAreAddedAndRemovedFromTheirMenus() throws Exception {
        server = Jobs.connect("admin", "admin");
        // In multiple-locations mode each row has a nested list of location cells and its own add
        // button.
        server.data().getJSONObject("parameters").put("allowMultipleLocations", true);
        StocktakingListActivity list = open(openDocumentList(), 0, false);

        rowViews(list).get(0).findViewById(R.id.location_add).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input_notes)).setText("C-01-01");
        notes.findViewById(R.id.apply_note).performClick();
        Jobs.waitUntil(() -> locationCells(rowViews(list).get(0)).size() == 2);
        // The new location joins the existing one: the row shows two cells, and the stub's list
        // reads A-01-01 then C-01-01.
        assertEquals(Arrays.asList("A-01-01", "C-01-01"), serverLocations(0));

        View first = locationCells(rowViews(list).get(0)).get(0);
        assertEquals("A-01-01", ((TextView) first.findViewById(R.id.location_item)).getText().toString());
        // Long-pressing the cell makes it the target of remove_location, so removing A-01-01
        // leaves only C-01-01 in the stub.
        first.performLongClick();
        list.onContextItemSelected(new RoboMenuItem(R.id.remove_location));
        Jobs.waitUntil(() -> locationCells(rowViews(list).get(0)).size() == 1);
        assertEquals(Arrays.asList("C-01-01"), serverLocations(0));
    }

    @Test
    public void aLocationPrefixPutsItsRowsFirstAndSortsTheRestByTheScreensOwnKey() throws Exception {
        server = Jobs.connect("admin", "admin");
        server.data().getJSONObject("parameters").put("allowMultipleLocations", true);
        // Two more items go into document 3001: products 5 and 3, with sortOrder 3 and 4.
        document("3001").getJSONArray("items")
                .put(new JSONObject().put("productId", 5).put("quantity", 30).put("sortOrder", 3))
                .put(new JSONObject().put("productId", 3).put("quantity", 200).put("sortOrder", 4));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("inv_rel_sort", 3).apply();
        StocktakingListActivity list = open(openDocumentList(), 0, false);

        // The prefix list dialog is reached through the matrix container and then the advanced
        // location button.
        list.findViewById(R.id.matrix_container).performClick();
        list.findViewById(R.id.adv_location).performClick();
        ListView prefixes = ShadowDialog.getLatestDialog().findViewById(R.id.prefix_list);
        int b02 = -1;
        // The B-02 entry is found by its text, so the test does not depend on the order of the
        // prefixes.
        for (int i = 0; i < prefixes.getAdapter().getCount(); i++) {
            if (Jobs.texts(prefixes.getAdapter().getView(i, null, prefixes)).contains("B-02")) b02 = i;
        }
        shadowOf(prefixes).performItemClick(b02);
        // No row here shows the single-location label, so each row reads as name and count only.
        assertEquals(Arrays.asList("Screwdriver set 0.00", "Hammer 500 g 0.00", "Wood screws 4x40 0.00", "Work gloves L 0.00"),
                rows(list));
    }
}
