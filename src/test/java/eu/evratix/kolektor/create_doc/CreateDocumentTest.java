/*
 * Robolectric tests drive the creation of a document from the main screen through the recipient
 * list (CreateDocCustomers) into CreateDocuments, and one test also goes through the control
 * documents (DocList, DocItems). Each test launches the next activity from the Intent the previous
 * one started, then acts through clicks, key events and menu items. It checks what the lists draw
 * and what the stub server stored or printed. A fresh server comes from Jobs.connect before each
 * test and goes to Jobs.stop after it. The private helpers share one pattern: act, then run the
 * main looper (idle) or wait for lookups (Jobs.settle, Jobs.waitUntil) before reading views.
 */
package eu.evratix.kolektor.create_doc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_documents.DocItems;
import eu.evratix.kolektor.control_documents.DocList;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create document: type and recipient (CreateDocCustomers), scanning, the row menu and sending (CreateDocuments). */
@RunWith(RobolectricTestRunner.class)
public class CreateDocumentTest {
    /**
     * Set before every test by start; tests read its stored JSON through data() and its label jobs
     * through printJobs(), and some change that JSON mid-test.
     */
    private KolektorServer server;

    /**
     * Runs before every test, so each test works against the server returned here rather than one
     * left over from another test.
     */
    @Before
    public void start() throws Exception {
        server = Jobs.connect("admin", "admin");
    }

    /**
     * JUnit runs this after every test, including failed ones, so the server from start is always
     * handed back to Jobs.stop.
     */
    @After
    public void stop() {
        Jobs.stop(server);
    }

    @Test
    public void startsADocumentForTheChosenTypeAndRecipient() {
        CreateDocCustomers cc = openRecipients();
        Spinner types = cc.findViewById(R.id.typeDocuments);
        ListView list = cc.findViewById(R.id.customersList);
        pick(types, 3); // MSK - Warehouse transfer: the other warehouses come at once, without a search
        // The recipients load asynchronously, so the adapter is polled until it holds the single
        // other warehouse.
        Jobs.waitUntil(() -> count(list) == 1);
        assertEquals("Shop", text(list.getAdapter().getView(0, null, list), R.id.customerName));
        // For this type the header_container with the search is hidden, which is why the list
        // fills without typing anything.
        assertEquals(View.GONE, cc.findViewById(R.id.header_container).getVisibility());

        // Back to the first type, where the list only fills after a search.
        pick(types, 0);
        search(cc, "mojster");
        Jobs.waitUntil(() -> count(list) == 1
                && text(list.getAdapter().getView(0, null, list), R.id.customerName).equals("Mojster s.p."));
        // The click starts CreateDocuments; getNextStartedActivity returns that Intent without
        // launching it, so its extras can be checked here.
        list.performItemClick(null, 0, 0);
        Intent doc = shadowOf(cc).getNextStartedActivity();
        assertEquals(CreateDocuments.class.getName(), doc.getComponent().getClassName());
        // Every extra travels as a String, ids included; docName joins the type's prefix and the
        // recipient's name.
        assertEquals("2", doc.getStringExtra("customerId"));
        assertEquals("1", doc.getStringExtra("docTypeId"));
        assertEquals("1", doc.getStringExtra("choosedStockId"));
        assertEquals("NAR - Mojster s.p.", doc.getStringExtra("docName"));
    }

    @Test
    public void theEmptyRecipientSearchSaysSo() {
        CreateDocCustomers cc = openRecipients();
        // An empty search does not query anything; it answers with an alert, read through its
        // title and message views.
        search(cc, "");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("No customer found", title(alert));
        assertEquals("Enter a customer name or code", message(alert));
    }

    @Test
    public void scansTypedWedgedAndByCameraWithNotesAndSendsTheDocument() throws Exception {
        // The preference must be stored before openDocument, since the activity is created inside
        // it; commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("camera_scan", true).commit();
        CreateDocuments cd = openDocument();
        // Four scans by different routes: typed with Enter, typed in lower case, keyboard wedge
        // and camera.
        scan(cd, "3830000000017");
        scan(cd, "a100"); // the code, in any case, counts the same row
        EditText ean = cd.findViewById(R.id.inputEAN);
        ean.clearFocus(); // a keyboard-wedge scanner types while no field has focus
        // Each character becomes a key event; keyCodeFromString maps "KEYCODE_A" or "KEYCODE_2" to
        // its code, and upper-case letters carry the shift meta state.
        for (char c : "A200".toCharArray()) {
            cd.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + c), 0,
                    Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0));
        }
        // Enter ends the wedge code, just as it ends a typed one.
        cd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Jobs.cameraScan(cd, "3830000000031");
        // Waits for the lookups the scans started before the rows are read.
        Jobs.settle();
        // Worked count: the EAN and "a100" both hit the Hammer, giving 2.00; the wedge "A200" and
        // the camera code each add one row of 1.00.
        assertEquals(List.of("Hammer 500 g 2.00", "Screwdriver set 1.00", "Wood screws 4x40 1.00"), rows(cd));

        cd.findViewById(R.id.short_description_container).performClick();
        // The long press opens the notes dialog, and apply_note copies its text into the
        // document's document_user_notes view.
        cd.findViewById(R.id.notes_container).performLongClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input_notes)).setText("Deliver before noon");
        notes.findViewById(R.id.apply_note).performClick();
        assertEquals("Deliver before noon", text(cd.findViewById(android.R.id.content), R.id.document_user_notes));

        cd.findViewById(R.id.confirmCreateDoc).performClick();
        // Confirms sending; the wait below lasts until the server's answer shows a dialog titled
        // with the new number.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> title(ShadowDialog.getLatestDialog()).startsWith("NAR-"));
        JSONArray documents = server.data().getJSONArray("documents");
        // The document just sent is the last one stored, so its number must match the dialog
        // title.
        JSONObject sent = documents.getJSONObject(documents.length() - 1);
        assertEquals(title(ShadowDialog.getLatestDialog()), sent.getString("number"));
        assertEquals(2, sent.getInt("recipientId"));
        assertEquals("Deliver before noon", sent.getString("notes"));
        // lines() prints quantities as doubles, hence "2.0"; ids 1, 2, 3 are the Hammer, the
        // screwdriver set and the wood screws.
        assertEquals("[1:2.0, 2:1.0, 3:1.0]", lines(sent));
        // Acknowledging the result closes CreateDocuments.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(cd.isFinishing());
    }

    @Test
    public void scanModesCountDownOrByAnAmountAndPriceFromTheDialog() {
        // Both preferences are stored before the activity is created: the first allows the
        // custom-amount mode, the second lets the dialog edit the price.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("doc_custom_quantity", true).putBoolean("modify_prices", true).commit();
        CreateDocuments cd = openDocument();
        scan(cd, "A100");
        scan(cd, "A100");
        scan(cd, "A100");
        // Three scans gave 3; in decrease mode the fourth takes one away, leaving 2.
        chooseMode(cd, R.id.scan_mode_button, R.id.mode_decrease);
        scan(cd, "A100");
        assertEquals(List.of("Hammer 500 g 2.00"), rows(cd));

        chooseMode(cd, R.id.scan_mode_button, R.id.mode_custom);
        // In custom mode the scan opens a dialog instead of counting.
        scan(cd, "A100");
        Dialog mode = ShadowDialog.getLatestDialog();
        ((EditText) mode.findViewById(R.id.input_change)).setText("5");
        ((EditText) mode.findViewById(R.id.input_price)).setText("11.5");
        mode.findViewById(R.id.button_accept).performClick(); // the first press arms the button
        // The second press applies: 2 + 5 = 7, and the price 11.5 shows as 11.50.
        mode.findViewById(R.id.button_accept).performClick();
        assertEquals(List.of("Hammer 500 g 7.00"), rows(cd));
        assertEquals("11.50", text(row(cd, 0), R.id.inputPrice));
    }

    @Test
    public void startedInDecreaseModeAScanTakesOneAway() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("scan_action", 1).commit();
        CreateDocuments cd = openDocument();
        scan(cd, "A100"); // nothing on the document yet, so nothing to take away
        // The decrease neither creates a row nor leaves a negative one.
        assertEquals(List.of(), rows(cd));
    }

    @Test
    public void aCodeOfSeveralProductsLetsTheUserPickOne() {
        CreateDocuments cd = openDocument();
        // This code matches two products, so a choice dialog opens instead of a row.
        scan(cd, "3830000000999");
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView choices = pick.findViewById(R.id.positions_list);
        assertEquals(2, choices.getAdapter().getCount());
        // Position 1 is the second choice, the XL gloves, which becomes a row of 1.00.
        choices.performItemClick(null, 1, 1);
        assertEquals(List.of("Work gloves XL 1.00"), rows(cd));
    }

    @Test
    public void anUnknownCodeOffersToAddTheProductAndThenCountsIt() throws Exception {
        CreateDocuments cd = openDocument();
        scan(cd, "3830000000888");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("The scanned code was not found. Do you want to add a new product?", message(offer));
        // Accepting the offer opens the product form with the scanned code already in ean_value.
        press(offer, DialogInterface.BUTTON_POSITIVE);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("3830000000888", ((EditText) form.findViewById(R.id.ean_value)).getText().toString());
        ((EditText) form.findViewById(R.id.symbol_value)).setText("E600");
        ((EditText) form.findViewById(R.id.name_value)).setText("Spirit level");
        ((EditText) form.findViewById(R.id.price_value)).setText("15.5");
        form.findViewById(R.id.button_positive).performClick();
        // Saving goes to the server; the wait ends when the form is replaced by the server's
        // answer.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != form);
        assertEquals("Product added", message(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the answer looks the code up again, so settle waits for that lookup before
        // the new row is read.
        Jobs.settle(); // the lookup of the added product
        assertEquals(List.of("Spirit level 1.00"), rows(cd));
        // The stub server now holds a product with the scanned barcode.
        assertTrue(server.data().getJSONArray("products").toString().contains("\"barcode\":\"3830000000888\""));
    }

    @Test
    public void rowsAreEditedMergedRelocatedAndRemoved() throws Exception {
        CreateDocuments cd = openDocument();
        chooseMode(cd, R.id.list_product_mode_button, R.id.mode_add); // every scan a row of its own
        scan(cd, "A100");
        scan(cd, "A100");
        scan(cd, "A200");
        // Rows are Hammer 1, Hammer 1, Screwdriver 1; the edit sets the second Hammer row to 3,
        // and the accept button takes two presses.
        rowMenu(cd, 1, R.id.product_modify);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.quantity_input)).setText("3");
        edit.findViewById(R.id.button_accept).performClick();
        edit.findViewById(R.id.button_accept).performClick();
        // Two rows of one product at one price now exist, so the activity asks to merge them.
        assertEquals("Merge rows", title(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Merged quantity is 1 + 3 = 4, and the screwdriver row moves up to position 1.
        assertEquals(List.of("Hammer 500 g 4.00", "Screwdriver set 1.00"), rows(cd));

        // The location dialog reuses the input_notes field, prefilled with the product's stored
        // location.
        rowMenu(cd, 1, R.id.modify_location);
        Dialog location = ShadowDialog.getLatestDialog();
        assertEquals("A-01-02", ((EditText) location.findViewById(R.id.input_notes)).getText().toString());
        ((EditText) location.findViewById(R.id.input_notes)).setText("B-02-01");
        location.findViewById(R.id.apply_note).performClick();
        Jobs.waitUntil(() -> "B-02-01".equals(text(row(cd, 1), R.id.item_location)));
        // The product's stock is keyed "1", the same value as the choosedStockId extra.
        JSONArray stored = server.data().getJSONArray("products").getJSONObject(1).getJSONObject("stock")
                .getJSONObject("1").getJSONArray("locations");
        // One stored location, B-02-01: the edit replaced A-01-02 rather than adding to it.
        assertEquals("B-02-01 1", stored.getJSONObject(0).getString("location") + " " + stored.length());

        // Row 0 is now the merged Hammer row; removal asks for confirmation first.
        rowMenu(cd, 0, R.id.product_remove2);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Screwdriver set 1.00"), rows(cd));
    }

    @Test
    public void rowsMergedAtANewPriceKeepThatPrice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("modify_prices", true).commit();
        CreateDocuments cd = openDocument();
        chooseMode(cd, R.id.list_product_mode_button, R.id.mode_add);
        scan(cd, "A100");
        scan(cd, "A100");
        for (int position : new int[]{1, 0}) { // the second row gets the new price first, then the first joins it
            rowMenu(cd, position, R.id.product_modify);
            Dialog edit = ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.price_input)).setText("15");
            edit.findViewById(R.id.button_accept).performClick();
            edit.findViewById(R.id.button_accept).performClick();
        }
        // Once both rows carry 15 they match, and merging gives 1 + 1 = 2 at 15.00.
        assertEquals("Merge rows", title(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Hammer 500 g 2.00"), rows(cd));
        assertEquals("15.00", text(row(cd, 0), R.id.inputPrice));
    }

    @Test
    public void withSeveralLocationsARowGainsAndLosesLocations() throws Exception {
        // The setting is changed while holding the server's monitor, as is the later read of its
        // stock.
        synchronized (server) {
            server.data().getJSONObject("parameters").put("allowMultipleLocations", true);
        }
        CreateDocuments cd = openDocument();
        scan(cd, "A200"); // on A-01-02 and B-02-01
        // location_add on the row opens the same notes-style dialog, and its text becomes an extra
        // location.
        row(cd, 0).findViewById(R.id.location_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.input_notes)).setText("C-01-01");
        add.findViewById(R.id.apply_note).performClick();
        // Tiles keep their order, and the added one comes last.
        Jobs.waitUntil(() -> tiles(cd).equals(List.of("A-01-02", "B-02-01", "C-01-01")));

        RecyclerView tiles = row(cd, 0).findViewById(R.id.location_items);
        // Long pressing the first tile (A-01-02) and choosing remove_location deletes that
        // location.
        tiles.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        cd.onContextItemSelected(new RoboMenuItem(R.id.remove_location));
        Jobs.waitUntil(() -> tiles(cd).equals(List.of("B-02-01", "C-01-01")));
        synchronized (server) {
            // The server stores what the tiles show: B and C kept, A gone.
            String stored = server.data().getJSONArray("products").getJSONObject(1).getJSONObject("stock").toString();
            assertTrue(stored.contains("B-02-01") && stored.contains("C-01-01") && !stored.contains("A-01-02"));
        }
    }

    @Test
    public void theRowMenuActsOnThePressedRowAfterARescanMovedIt() {
        CreateDocuments cd = openDocument();
        scan(cd, "A100");
        scan(cd, "A200");
        scan(cd, "A100"); // counts the first row again
        rowMenu(cd, 0, R.id.product_modify);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The dialog shows 2, so the menu acts on the Hammer row that the rescan counted again.
        assertEquals("2", ((EditText) edit.findViewById(R.id.quantity_input)).getText().toString());
        ((EditText) edit.findViewById(R.id.quantity_input)).setText("5");
        edit.findViewById(R.id.button_accept).performClick();
        edit.findViewById(R.id.button_accept).performClick();
        assertEquals(List.of("Hammer 500 g 5.00", "Screwdriver set 1.00"), rows(cd));

        rowMenu(cd, 0, R.id.product_remove2);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Screwdriver set 1.00"), rows(cd));
    }

    @Test
    public void printsLabelsForTheDocumentsRows() throws Exception {
        CreateDocuments cd = openDocument();
        scan(cd, "A100");
        scan(cd, "A100");
        scan(cd, "A200");
        rowMenu(cd, 0, R.id.print_label_document);
        Dialog print = ShadowDialog.getLatestDialog();
        // Opened from a CreateDocuments row, the dialog hides the choice of document quantities.
        assertEquals(View.GONE, print.findViewById(R.id.checkbox_document).getVisibility());
        // Choosing scanned quantities prints one job per row with its counted amount: A100 x2
        // (Hammer) and A200 x1.
        print.findViewById(R.id.checkbox_scanned).performClick();
        assertTrue(((CheckBox) print.findViewById(R.id.checkbox_scanned)).isChecked());
        print.findViewById(R.id.button_print).performClick();
        Jobs.waitUntil(() -> server.printJobs().size() == 2);
        assertEquals("A100 x2, A200 x1", printed());
    }

    @Test
    public void printsLabelsWithTheQuantitiesOfAControlDocument() throws Exception {
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.buttonControlDocuments).performClick();
        // Each activity is built from the Intent its predecessor started, so the extras pass along
        // as on a device.
        DocList docs = Robolectric.buildActivity(DocList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = docs.findViewById(R.id.documentsListView);
        Jobs.waitUntil(() -> count(list) == 1); // DOB-0001: 3 x A100, 2 x A200
        list.performItemClick(null, 0, 0);
        DocItems items = Robolectric.buildActivity(DocItems.class, shadowOf(docs).getNextStartedActivity()).setup().get();
        RecyclerView rows = items.findViewById(R.id.list);
        // The items load asynchronously; the adapter may still be null while the list is empty.
        Jobs.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Here the same print dialog offers document quantities, so the counts come from DOB-0001
        // (3 and 2), not from scans.
        items.onContextItemSelected(new RoboMenuItem(R.id.print_label_document));
        Dialog print = ShadowDialog.getLatestDialog();
        print.findViewById(R.id.checkbox_document).performClick();
        print.findViewById(R.id.button_print).performClick();
        Jobs.waitUntil(() -> server.printJobs().size() == 2);
        assertEquals("A100 x3, A200 x2", printed());
    }

    @Test
    public void aProductInTwoRowsIsNotCountedButWarnedAbout() {
        CreateDocuments cd = openDocument();
        chooseMode(cd, R.id.list_product_mode_button, R.id.mode_add);
        scan(cd, "A100");
        scan(cd, "A100");
        // Grouping by barcode meets two Hammer rows and cannot choose between them.
        chooseMode(cd, R.id.list_product_mode_button, R.id.mode_group_barcode);
        scan(cd, "A100");
        assertEquals("Several matching items", title(ShadowDialog.getLatestDialog()));
        // The scan is refused with a warning, and both rows keep 1.00.
        assertEquals(List.of("Hammer 500 g 1.00", "Hammer 500 g 1.00"), rows(cd));
    }

    @Test
    public void aRefusedDocumentKeepsItsRowsAndLeavingAsksFirst() throws Exception {
        CreateDocuments cd = openDocument();
        scan(cd, "A100");
        synchronized (server) {
            server.data().getJSONArray("customers").remove(1); // the recipient is gone meanwhile
        }
        cd.findViewById(R.id.confirmCreateDoc).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        // The server refuses the document, and its reason is shown in an Error dialog.
        assertEquals("Error", title(ShadowDialog.getLatestDialog()));
        assertEquals("Unknown recipient '2'.", message(ShadowDialog.getLatestDialog()));
        // The refusal leaves the rows in place, so the document can still be sent.
        assertEquals(List.of("Hammer 500 g 1.00"), rows(cd));

        cd.onBackPressed();
        // Leaving an unsent document asks first; accepting closes the activity.
        assertEquals("The document has not been sent. Exit anyway?", message(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(cd.isFinishing());
    }

    // ---- the way there and back ----

    private CreateDocCustomers openRecipients() {
        MainActivity main = Jobs.startMain();
        // setup() runs the activity through create, start and resume, so its views are ready on
        // return.
        main.findViewById(R.id.createDocButton).performClick();
        return Robolectric.buildActivity(CreateDocCustomers.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A customer order (the first type) for Mojster s.p., as the user picks it. */
    private CreateDocuments openDocument() {
        CreateDocCustomers cc = openRecipients();
        ListView list = cc.findViewById(R.id.customersList);
        search(cc, "mojster");
        Jobs.waitUntil(() -> count(list) == 1);
        list.performItemClick(null, 0, 0);
        // The Intent carries the extras checked in the first test: customer "2", type "1", stock
        // "1".
        return Robolectric.buildActivity(CreateDocuments.class, shadowOf(cc).getNextStartedActivity()).setup().get();
    }

    /** The spinner's choice, with the layout pass that reports it. */
    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Advancing the clock by a second runs delayed posts as well, including the selection
        // callback that a bare idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void search(CreateDocCustomers cc, String text) {
        EditText input = cc.findViewById(R.id.inputCustomer);
        input.setText(text);
        // Enter on the field starts the search; idle runs what that posted on the main thread,
        // while callers still wait for the results.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Typed into the code field and Enter; the lookup waits for its answer. */
    private static void scan(CreateDocuments cd, String code) {
        EditText ean = cd.findViewById(R.id.inputEAN);
        ean.setText(code);
        ean.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Unlike idle, settle also waits for the product lookup, so the rows are current on
        // return.
        Jobs.settle();
    }

    /** The toolbar's options, the scan or list mode button, then the item of its menu. */
    private static void chooseMode(CreateDocuments cd, int button, int item) {
        cd.findViewById(R.id.matrix_container).performClick();
        cd.findViewById(button).performClick();
        // The item goes straight to the activity's onContextItemSelected, as a chosen menu entry
        // would; RoboMenuItem carries just its id.
        cd.onContextItemSelected(new RoboMenuItem(item));
        idle();
    }

    /** A long press on the row, then the item of its menu. */
    private static void rowMenu(CreateDocuments cd, int position, int item) {
        // The long press must come first so the item below applies to this row.
        row(cd, position).performLongClick();
        cd.onContextItemSelected(new RoboMenuItem(item));
        idle();
    }

    private static View row(CreateDocuments cd, int position) {
        // Runs pending layout first, since findViewHolderForAdapterPosition returns null for a
        // position not laid out yet, and this line would then throw.
        idle();
        return ((RecyclerView) cd.findViewById(R.id.listItems)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The location tiles of the first row. */
    private static List<String> tiles(CreateDocuments cd) {
        RecyclerView tiles = row(cd, 0).findViewById(R.id.location_items);
        List<String> shown = new ArrayList<>();
        // Without an adapter the list is empty.
        for (int p = 0; tiles.getAdapter() != null && p < tiles.getAdapter().getItemCount(); p++) {
            // A tile not laid out yet reads as "", so waitUntil keeps polling instead of throwing.
            View tile = tiles.findViewHolderForAdapterPosition(p) == null ? null : tiles.findViewHolderForAdapterPosition(p).itemView;
            shown.add(tile == null ? "" : text(tile, R.id.location_item));
        }
        return shown;
    }

    /** The rows as the list draws them: name and counted quantity. */
    private static List<String> rows(CreateDocuments cd) {
        idle();
        RecyclerView list = cd.findViewById(R.id.listItems);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            // A fresh holder bound per position reads every row, including those the RecyclerView
            // has not laid out; 0 is the view type passed.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, p);
            rows.add(text(holder.itemView, R.id.inputName) + " " + text(holder.itemView, R.id.inputQuantityScanned));
        }
        return rows;
    }

    /** The label jobs: code and count. */
    private String printed() throws Exception {
        List<String> jobs = new ArrayList<>();
        // Jobs keep the server's order, joined as "A100 x2, A200 x1".
        for (JSONObject job : server.printJobs()) jobs.add(job.getString("code") + " x" + job.getInt("count"));
        return String.join(", ", jobs);
    }

    /** productId:quantity per line of a stored document. */
    private static String lines(JSONObject document) throws Exception {
        List<String> lines = new ArrayList<>();
        JSONArray items = document.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // Quantities are read as doubles, so 2 prints as "2.0".
            lines.add(items.getJSONObject(i).getInt("productId") + ":" + items.getJSONObject(i).getDouble("quantity"));
        }
        return lines.toString();
    }

    private static int count(ListView list) {
        // Zero while the adapter is unset, so waitUntil can poll before the first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String title(Dialog d) {
        // The dialogs put their title in a view with id context_menu_title, read from the window's
        // decor.
        return text(d.getWindow().getDecorView(), R.id.context_menu_title);
    }

    private static String message(Dialog d) {
        return text(d.getWindow().getDecorView(), android.R.id.message);
    }

    private static void press(Dialog d, int which) {
        // Handles both the support and the framework AlertDialog; any other Dialog fails the cast.
        Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
