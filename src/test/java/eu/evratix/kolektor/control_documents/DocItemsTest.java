/*
 * Robolectric tests of checking a control document. Each test reaches DocItems as a user would:
 * the main menu, then DocList, then the first document. It scans codes, uses the row and mode
 * menus and answers dialogs, then checks the rows on screen and the stub server's stored JSON. The
 * two activity controllers are kept in fields so tests can pause and resume the list or stop the
 * document screen. The helpers idle the main looper after each action so that posted UI work is
 * done before views are read. document and locations read the server's data while holding its
 * lock, and return live objects that tests also write into.
 */
package eu.evratix.kolektor.control_documents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.stubs.KolektorServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking a control document (DocItems), opened from the main menu through DocList. */
@RunWith(RobolectricTestRunner.class)
public class DocItemsTest {
    /**
     * Connected in start for every test, so stop never sees null.
     */
    private KolektorServer server;
    /**
     * Kept so tests can pause and resume the list to make it reload, and open documents from it.
     */
    private ActivityController<DocList> listController;
    /**
     * Set by openDocument; stopping it lets a test leave the screen without pressing back.
     */
    private ActivityController<DocItems> docController;

    @Before
    public void start() throws Exception {
        server = Jobs.connect("admin", "admin");
        // Complete rows stay drawn, so their counts can be read.
        prefs().putBoolean("control_doc_hide", false).commit();
        // A device set to vibrate: the emulated one has no notification sound to play.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    @Test
    public void scansCountUpAndTheSentCheckClosesTheDocument() throws Exception {
        // null means no saved state exists, so no resume question is expected.
        DocItems doc = open(null);
        assertEquals("DOB-0001", ((TextView) doc.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals("Hammer 500 g", cell(doc, 0, R.id.inputName));
        // inputQuantity is the ordered amount, 3 for the hammer row.
        assertEquals("3.00", cell(doc, 0, R.id.inputQuantity));
        assertEquals("Screwdriver set", cell(doc, 1, R.id.inputName));

        // Row 0 ends at 3 from two scans of ...017 plus one of 2900000000013. Row 1 ends at 2 from
        // the lowercase "a200" plus ...024, so both alternate codes and case-insensitive symbols
        // count.
        scan(doc, "3830000000017");
        scan(doc, "2900000000013");
        scan(doc, "3830000000017");
        scan(doc, "a200");
        scan(doc, "3830000000024");
        assertEquals("3.00", cell(doc, 0, R.id.inputQuantityLeft));
        // input_quantity_reverse is what is still missing: 3 ordered − 3 counted = 0.
        assertEquals("0.00", cell(doc, 0, R.id.input_quantity_reverse));
        assertEquals("2.00", cell(doc, 1, R.id.inputQuantityLeft));

        // Every row is complete, so the question is send_continue rather than the not-complete one
        // asked in the notes test.
        doc.findViewById(R.id.confirmButton).performClick();
        assertEquals(doc.getString(R.string.send_continue), message());
        button(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> message().startsWith("Document DOB-0001 verified"));
        // The server's copy is now closed and holds the counted amounts.
        JSONObject sent = document("2001");
        assertEquals("closed", sent.getString("status"));
        assertEquals(3, sent.getJSONArray("items").getJSONObject(0).getInt("counted"));
        assertEquals(2, sent.getJSONArray("items").getJSONObject(1).getInt("counted"));

        ListView rows = listController.get().findViewById(R.id.documentsListView);
        // The current adapter is remembered so that a new one after resume shows the list
        // reloaded.
        Object shown = rows.getAdapter();
        // Confirming the server's message closes the document screen.
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
        listController.pause().resume();
        Jobs.waitUntil(() -> rows.getAdapter() != shown);
    }

    @Test
    public void decreaseAndCustomModesAndTheCameraChangeTheCount() throws Exception {
        // Enables the custom-quantity mode and camera scanning before the screen opens.
        prefs().putBoolean("control_doc_custom_quantity", true).putBoolean("camera_scan", true).commit();
        DocItems doc = open(null);
        scan(doc, "3830000000017");
        scan(doc, "3830000000017");
        // In decrease mode the third scan takes 2 down to 1.
        mode(doc, R.id.mode_decrease);
        scan(doc, "3830000000017");
        assertEquals("1.00", cell(doc, 0, R.id.inputQuantityLeft));

        // Custom mode opens a dialog for the amount. The count then ends at 1 + 2 = 3, so the
        // second accept click adds nothing.
        mode(doc, R.id.mode_custom);
        scan(doc, "3830000000017");
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.input_change)).setText("2");
        custom.findViewById(R.id.button_accept).performClick();
        custom.findViewById(R.id.button_accept).performClick();
        assertEquals("3.00", cell(doc, 0, R.id.inputQuantityLeft));
        assertEquals("A-01-01", cell(doc, 0, R.id.item_location));

        mode(doc, R.id.mode_increase);
        // The camera path counts like a typed code: A200 raises row 1 to 1.
        Jobs.cameraScan(doc, "A200");
        assertEquals("1.00", cell(doc, 1, R.id.inputQuantityLeft));
    }

    @Test
    public void anOvercountAsksAndAnUnknownCodeSaysSo() throws Exception {
        DocItems doc = open(null);
        // Row 1 is ordered 2, so the third scan asks whether to go over. No keeps 2, and a further
        // scan answered Yes gives 3.
        scan(doc, "A200");
        scan(doc, "A200");
        scan(doc, "A200");
        assertEquals(doc.getString(R.string.add_stock), message());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2.00", cell(doc, 1, R.id.inputQuantityLeft));
        scan(doc, "A200");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3.00", cell(doc, 1, R.id.inputQuantityLeft));

        // A code that matches no row shows a not-found message instead.
        scan(doc, "3830000000999");
        assertEquals(doc.getString(R.string.control_ean_not_found), message());
    }

    @Test
    public void backWithChangesSavesAndTheListOffersToResume() throws Exception {
        DocItems doc = open(null);
        scan(doc, "3830000000017");
        // Unsaved scans make back ask first. The neutral button saves and closes the screen.
        doc.onBackPressed();
        assertEquals(doc.getString(R.string.finish_anyway), message());
        button(DialogInterface.BUTTON_NEUTRAL);
        Jobs.waitUntil(doc::isFinishing);
        assertEquals(doc.getString(R.string.document_saved), ShadowToast.getTextOfLatestToast());
        // The toast count taken here proves that stopping the finished screen does not save a
        // second time.
        int toasts = ShadowToast.shownToastCount();
        docController.pause().stop();
        Jobs.settle();
        assertEquals("no second save as the closed screen stops", toasts, ShadowToast.shownToastCount());
        // The server keeps the saved state: the savedScan flag and a saved quantity of 1 on row 0.
        assertEquals(1, document("2001").getInt("savedScan"));
        assertEquals(1, document("2001").getJSONArray("items").getJSONObject(0).getInt("quantitySaved"));

        ListView rows = listController.get().findViewById(R.id.documentsListView);
        Object shown = rows.getAdapter();
        listController.pause().resume();
        Jobs.waitUntil(() -> rows.getAdapter() != shown && rows.getChildCount() > 0);
        TextView number = rows.getChildAt(0).findViewById(R.id.input_number);
        // The drawable in slot 2, the right-hand one, marks a document that has a saved state.
        assertTrue(number.getCompoundDrawables()[2] != null);

        // true answers Yes to resuming, so the saved 1 comes back.
        DocItems resumed = openDocument(true);
        Jobs.waitUntil(() -> ((RecyclerView) resumed.findViewById(R.id.list)).getChildCount() > 0);
        assertEquals("1.00", cell(resumed, 0, R.id.inputQuantityLeft));
    }

    @Test
    public void leavingTheScreenOtherwiseSavesTheChanges() throws Exception {
        DocItems doc = open(null);
        scan(doc, "3830000000024");
        // Stopping the screen without back saves it as well and finishes it; row 1's one scan
        // reaches the server.
        docController.pause().stop();
        Jobs.waitUntil(doc::isFinishing);
        assertEquals(1, document("2001").getJSONArray("items").getJSONObject(1).getInt("quantitySaved"));
    }

    @Test
    public void theDocumentIsHeldWhileOpenAndReleasedOnLeaving() throws Exception {
        DocItems doc = open(null);
        // Opening places a hold for user 1 on the server's document.
        assertEquals(1, document("2001").getJSONObject("hold").getInt("userId"));
        // Reads the private ping timer through reflection; a non-null value means the pings have
        // started.
        Object pings = field(field(doc, "pingManager"), "timer");
        assertTrue(pings != null);

        doc.onBackPressed();
        assertTrue(doc.isFinishing());
        // Leaving must remove the hold from the server.
        Jobs.waitUntil(() -> !document("2001").has("hold"));
    }

    @Test
    public void aDocumentOpenElsewhereSaysSoAndCloses() throws Exception {
        // A hold by user 2 on another device, valid for another minute, so it still applies when
        // the document is opened.
        document("2001").put("hold", new JSONObject().put("userId", 2).put("deviceId", "another")
                .put("until", System.currentTimeMillis() + 60000));
        openList();
        DocItems doc = openDocument(null);
        Jobs.waitUntil(() -> message().equals("Document DOB-0001 is open by Ana Novak on another device."));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
        // The static refreshView flag asks the list to reload.
        assertTrue(DocList.refreshView);
    }

    /** A start in decrease mode takes one away per scan, as the mode menu does. */
    @Test
    public void startingInDecreaseModeSubtracts() throws Exception {
        // Preference value 1 starts the screen in decrease mode.
        prefs().putInt("control_doc_default_scan", 1).commit();
        // A saved quantity of 2 on the server, resumed with true, is where the count starts.
        document("2001").put("savedScan", 1).getJSONArray("items").getJSONObject(0).put("quantitySaved", 2);
        DocItems doc = open(true);
        assertEquals("2.00", cell(doc, 0, R.id.inputQuantityLeft));
        scan(doc, "3830000000017");
        assertEquals("1.00", cell(doc, 0, R.id.inputQuantityLeft));
    }

    // ---- row actions ----

    @Test
    public void theRowMenuScansAndResetsTheRow() throws Exception {
        DocItems doc = open(null);
        // Each scan_position adds one, giving 2. The reset then asks, and Yes sets the count to 0
        // and the missing amount back to the ordered 3.
        rowMenu(doc, 0, R.id.scan_position);
        rowMenu(doc, 0, R.id.scan_position);
        assertEquals("2.00", cell(doc, 0, R.id.inputQuantityLeft));
        rowMenu(doc, 0, R.id.reset_item2);
        assertEquals(doc.getString(R.string.reset_scan_message), message());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.00", cell(doc, 0, R.id.inputQuantityLeft));
        assertEquals("3.00", cell(doc, 0, R.id.input_quantity_reverse));
    }

    @Test
    public void theRowMenuChangesTheLocation() throws Exception {
        DocItems doc = open(null);
        // The location dialog starts with the current location, and applying it changes both the
        // row and product 1's locations on the server.
        rowMenu(doc, 0, R.id.modify_location);
        Dialog notes = ShadowDialog.getLatestDialog();
        assertEquals("A-01-01", ((EditText) notes.findViewById(R.id.input_notes)).getText().toString());
        ((EditText) notes.findViewById(R.id.input_notes)).setText("A-02-02");
        notes.findViewById(R.id.apply_note).performClick();
        Jobs.waitUntil(() -> cell(doc, 0, R.id.item_location).equals("A-02-02"));
        assertEquals("A-02-02", locations(1).getJSONObject(0).getString("location"));
    }

    @Test
    public void theLocationGridAddsAndRemovesLocations() throws Exception {
        // With multiple locations allowed, each row has a grid of locations and an add button.
        server.data().getJSONObject("parameters").put("allowMultipleLocations", true);
        DocItems doc = open(null);
        row(doc, 0).findViewById(R.id.location_add).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input_notes)).setText("A-05-05");
        notes.findViewById(R.id.apply_note).performClick();
        Jobs.waitUntil(() -> locations(1).length() == 2);
        RecyclerView grid = row(doc, 0).findViewById(R.id.location_items);
        Jobs.waitUntil(() -> grid.getChildCount() == 2);

        // Long-pressing grid entry 0, the original A-01-01, and choosing remove leaves only the
        // new location.
        grid.getChildAt(0).performLongClick();
        doc.onContextItemSelected(new RoboMenuItem(R.id.remove_location));
        Jobs.waitUntil(() -> locations(1).length() == 1);
        assertEquals("A-05-05", locations(1).getJSONObject(0).getString("location"));
        // The grid is looked up again from the row rather than reusing the one found before.
        RecyclerView after = row(doc, 0).findViewById(R.id.location_items);
        Jobs.waitUntil(() -> after.getChildCount() == 1);
        assertEquals("A-05-05", ((TextView) after.getChildAt(0).findViewById(R.id.location_item)).getText().toString());
    }

    @Test
    public void userNotesAreShownAndSentWithTheCheck() throws Exception {
        DocItems doc = open(null);
        // A long press on the notes area opens the note editor, and the short notes line shows the
        // text after the warnings label.
        doc.findViewById(R.id.user_notes_content).performLongClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input_notes)).setText("Two boxes damaged");
        notes.findViewById(R.id.apply_note).performClick();
        assertEquals(doc.getString(R.string.warnings) + " Two boxes damaged",
                ((TextView) doc.findViewById(R.id.document_notes_short)).getText().toString());
        // Tapping the short line and then the full one opens a viewer with the document's note and
        // the user's note.
        doc.findViewById(R.id.document_notes_short).performClick();
        doc.findViewById(R.id.document_notes_full).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertEquals("Check the hammers", ((TextView) viewer.findViewById(R.id.document_notes)).getText().toString());
        assertEquals("Two boxes damaged", ((TextView) viewer.findViewById(R.id.user_notes)).getText().toString());
        viewer.findViewById(R.id.neutral_button).performClick();

        // The counts are incomplete, so the question differs. Yes sends the check with the user's
        // notes.
        doc.findViewById(R.id.confirmButton).performClick();
        assertEquals(doc.getString(R.string.document_not_complete_message), message());
        button(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> document("2001").has("userNotes"));
        assertEquals("Two boxes damaged", document("2001").getString("userNotes"));
    }

    @Test
    public void documentLabelsArePrintedForEveryRow() throws Exception {
        DocItems doc = open(null);
        // The document option prints for every row at its ordered amount: A100 × 3 and A200 × 2
        // make 5 labels for 2 products.
        rowMenu(doc, 1, R.id.print_label_document);
        Dialog printer = ShadowDialog.getLatestDialog();
        printer.findViewById(R.id.checkbox_document).performClick();
        printer.findViewById(R.id.button_print).performClick();
        Jobs.waitUntil(() -> server.printJobs().size() == 2);
        assertEquals("A100", server.printJobs().get(0).getString("code"));
        assertEquals(3, server.printJobs().get(0).getInt("count"));
        assertEquals("A200", server.printJobs().get(1).getString("code"));
        assertEquals(2, server.printJobs().get(1).getInt("count"));
        Jobs.waitUntil(() -> message().equals("Printing 5 labels for 2 products."));
    }

    @Test
    public void scannedLabelsFollowTheCountedQuantity() throws Exception {
        DocItems doc = open(null);
        scan(doc, "3830000000017");
        rowMenu(doc, 0, R.id.print_label_document);
        Dialog printer = ShadowDialog.getLatestDialog();
        // The scanned option prints the counted amounts instead: one scan of the hammer gives 1
        // label for 1 product.
        printer.findViewById(R.id.checkbox_scanned).performClick();
        printer.findViewById(R.id.button_print).performClick();
        Jobs.waitUntil(() -> message().startsWith("Printing"));
        assertEquals("Printing 1 labels for 1 products.", message());
        assertEquals("A100", server.printJobs().get(0).getString("code"));
    }

    @Test
    public void detailsShowTheRowsProductAndOpenItsEdit() throws Exception {
        DocItems doc = open(null);
        // The details dialog loads the row's product into a list, and edit_product opens an editor
        // filled with its symbol and name.
        rowMenu(doc, 1, R.id.show_details);
        Dialog details = ShadowDialog.getLatestDialog();
        ListView list = details.findViewById(R.id.list);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        details.findViewById(R.id.edit_product).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("A200", ((EditText) edit.findViewById(R.id.symbol_value)).getText().toString());
        assertEquals("Screwdriver set", ((EditText) edit.findViewById(R.id.name_value)).getText().toString());
    }

    // ---- helpers ----

    /** Main menu, control documents, the first document; resume answers the saved-state question (null: none). */
    private DocItems open(Boolean resume) {
        openList();
        DocItems doc = openDocument(resume);
        RecyclerView items = doc.findViewById(R.id.list);
        // Waits for the rows, which arrive after the screen has started.
        Jobs.waitUntil(() -> items.getChildCount() > 0);
        return doc;
    }

    private void openList() {
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.buttonControlDocuments).performClick();
        // The list is built from the intent the main menu started, since the test builds each
        // screen itself.
        listController = Robolectric.buildActivity(DocList.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView rows = listController.get().findViewById(R.id.documentsListView);
        Jobs.waitUntil(() -> rows.getChildCount() > 0);
    }

    /** Taps the first document of the list; resume answers the saved-state question (null: none asked). */
    private DocItems openDocument(Boolean resume) {
        ListView rows = listController.get().findViewById(R.id.documentsListView);
        // Taps position 0, the first document.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        if (resume != null) {
            // When a saved state exists, its question comes before DocItems starts.
            assertEquals(listController.get().getString(R.string.saved_state_found_message), message());
            button(resume ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        }
        // Built from the intent the list started, after any resume answer.
        docController = Robolectric.buildActivity(DocItems.class, shadowOf(listController.get()).getNextStartedActivity()).setup();
        return docController.get();
    }

    /** Long-press on a row, then the item chosen from the menu it opens. */
    private static void rowMenu(DocItems doc, int row, int item) {
        // The long press opens the row's context menu; the item is then passed straight to
        // onContextItemSelected instead of being picked from a shown menu.
        row(doc, row).performLongClick();
        doc.onContextItemSelected(new RoboMenuItem(item));
        // Runs the work the menu item posted so its result can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void mode(DocItems doc, int item) {
        // The mode button opens the mode menu, and the mode is passed as if chosen from it.
        doc.findViewById(R.id.scan_mode_button).performClick();
        doc.onContextItemSelected(new RoboMenuItem(item));
    }

    private static View row(DocItems doc, int row) {
        // Idles so the list is laid out. findViewHolderForAdapterPosition gives null for rows that
        // are not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = doc.findViewById(R.id.list);
        return items.findViewHolderForAdapterPosition(row).itemView;
    }

    /** A code typed into the code field and Enter, as a keyboard-wedge scanner sends it. */
    private static void scan(DocItems doc, String code) {
        // Idles after the code so the scan is applied before any check.
        Jobs.typeAndEnter(doc, code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cell(DocItems doc, int row, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row(doc, row).findViewById(id)).getText().toString();
    }

    /**
     * Gives "" when there is no dialog or no message view, so the wait conditions can call equals
     * or startsWith before the dialog appears.
     */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView text = d == null ? null : d.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The document as the server holds it. */
    private JSONObject document(String id) {
        // Searches the documents by id under the server's lock. The object returned is the
        // server's own, so puts on it change what the server holds.
        try {
            synchronized (server) {
                JSONArray all = server.data().getJSONArray("documents");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no document " + id);
    }

    /** The product's locations in warehouse 1 on the server. */
    private JSONArray locations(int productId) {
        try {
            synchronized (server) {
                JSONArray products = server.data().getJSONArray("products");
                // Products are looked up by position, so product id 1 must be stored at index 0.
                return products.getJSONObject(productId - 1).getJSONObject("stock").getJSONObject("1").getJSONArray("locations");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static SharedPreferences.Editor prefs() {
        // Returns a new editor each time, and callers must commit it for the values to take
        // effect.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }
}
