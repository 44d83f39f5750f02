/*
 * Robolectric tests of control orders: the ControlDocuments order list and the ControlItems
 * counting screen it opens, run against a server started in connect() and stopped in stop().
 * openList() starts the list through the main menu and keeps its ActivityController in listScreen,
 * so later steps can pause and resume that same screen to make it load again. open() needs a list
 * from openList(); it taps an order, answers yes to any resume question and builds the
 * ControlItems screen that was started. Counts come in through scan(), Jobs.cameraScan() or
 * wedge(), and rowViews(), rows(), chips() and numbers() read what a user sees by binding adapter
 * rows one by one.
 */
package eu.evratix.kolektor.control_orders;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.stubs.KolektorServer;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Control orders from the main menu: the list, counting, sending, saving and resuming, merging. */
@RunWith(RobolectricTestRunner.class)
public class ControlOrdersTest {
    /**
     * The asserts show that scanning this code counts the first row of NAR-0001, the hammer row.
     */
    private static final String HAMMER = "3830000000017";
    private KolektorServer server;
    /**
     * openList() sets this controller, and tests use it to pause and resume the list so it loads
     * again.
     */
    private ActivityController<ControlDocuments> listScreen;

    @Before
    public void connect() throws Exception {
        server = Jobs.connect("admin", "admin");
        // The device is on vibrate: the emulated one has no notification sound to play.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    @Test
    public void orderListLoadsFiltersSortsAndRefreshes() throws Exception {
        ControlDocuments list = openList();
        // Three orders show, in ascending number.
        assertEquals(Arrays.asList("NAR-0001", "NAR-0002", "NAR-0003"), numbers(list));

        list.findViewById(R.id.show_input).performClick();
        EditText filter = list.findViewById(R.id.input_filter);
        // The lower-case text keeps only NAR-0003. numbers() skips the empty rows the filter
        // leaves for the others.
        filter.setText("mojster");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("NAR-0003"), numbers(list));
        // An empty search restores every row before the sort step.
        filter.setText("");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // The sort preference is committed before the sort click. With it, the descending choice
        // gives the reversed number order asserted below.
        prefs().putInt("sort_docs", 1).commit();
        list.findViewById(R.id.sort_documents).performClick();
        list.onContextItemSelected(new RoboMenuItem(R.id.sort_descending));
        assertEquals(Arrays.asList("NAR-0003", "NAR-0002", "NAR-0001"), numbers(list));

        synchronized (server) {
            // Holding the server's lock keeps this edit apart from any code that locks the same
            // object. Setting warehouseId 1 on order 1004 is what lets the refresh below list it
            // as a fourth row.
            document("1004").put("warehouseId", 1);
        }
        list.findViewById(R.id.refresh_button).performClick();
        // The refreshed list is waited for until it shows four rows, and the new order comes last.
        Jobs.waitUntil(() -> numbers(list).size() == 4);
        assertEquals("NAR-0004", numbers(list).get(3));
    }

    @Test
    public void customRangeLoadsTheOrdersBetweenThePickedDates() throws Exception {
        ControlDocuments list = openList();
        Spinner range = list.findViewById(R.id.dataRangeDocuments);
        // The range entry is found by its label, so the test does not depend on its position in
        // the spinner.
        for (int i = 0; i < range.getCount(); i++) {
            if (range.getItemAtPosition(i).toString().equals("Date range")) range.setSelection(i);
        }
        // Idling runs the selection listener that shows the calendar fields.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.calendar_layout).getVisibility());
        // DatePicker months are zero-based, so month 4 shows as 05 in the field. Two consecutive
        // days are picked, and the orders inside them are NAR-0002 and NAR-0003.
        pickDate(list, R.id.date_from, 2025, 4, 6);
        pickDate(list, R.id.date_to, 2025, 4, 7);
        Jobs.waitUntil(() -> numbers(list).size() == 2);
        assertEquals(Arrays.asList("NAR-0002", "NAR-0003"), numbers(list));
        assertEquals("2025-05-06", ((EditText) list.findViewById(R.id.date_from)).getText().toString());
    }

    @Test
    public void countingAnOrderAndSendingItShowsItDoneInTheList() throws Exception {
        // The camera preference is committed before the order opens, so the order screen finds it
        // set when it is created.
        prefs().putBoolean("camera_scan", true).commit();
        ControlDocuments list = openList();
        ControlItems order = open(list, "NAR-0001");
        // Both rows start with a counted quantity of 0.00.
        assertEquals(Arrays.asList("Hammer 500 g 0.00", "Wood screws 4x40 0.00"), rows(order));

        // There are three inputs, one per path: the code field, the camera and a keyboard wedge.
        // The server later holds 2 for the first item and 1 for the second. So the first two
        // inputs count the hammer and the wedge text counts the screws, and the fully counted
        // hammer row stops showing.
        scan(order, HAMMER);
        Jobs.cameraScan(order, "2900000000013");
        wedge(order, "b300");
        assertEquals(Arrays.asList("Wood screws 4x40 1.00"), rows(order));

        // Confirming with one item short first warns that the document is not complete, and yes
        // sends it anyway.
        order.findViewById(R.id.confirmButton).performClick();
        assertEquals(order.getString(R.string.document_not_complete_message), message(alert()));
        press(AlertDialog.BUTTON_POSITIVE);
        // The server's answer replaces the alert later, so the test waits until the message
        // reports the order verified.
        Jobs.waitUntil(() -> message(alert()).contains("verified"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting that answer closes the order screen.
        assertTrue(order.isFinishing());
        synchronized (server) {
            JSONObject sent = document("1001");
            assertEquals("closed", sent.getString("status"));
            assertEquals(2.0, sent.getJSONArray("items").getJSONObject(0).getDouble("counted"), 0);
            assertEquals(1.0, sent.getJSONArray("items").getJSONObject(1).getDouble("counted"), 0);
        }

        // Pausing and resuming the kept controller reloads the list, and the closed order NAR-0001
        // has left it.
        listScreen.pause().resume();
        Jobs.waitUntil(() -> numbers(list).equals(Arrays.asList("NAR-0002", "NAR-0003")));
    }

    @Test
    public void theModeMenuCountsDownOrByACustomAmount() throws Exception {
        // The custom amount mode is enabled through this preference before the order opens.
        prefs().putBoolean("rel_custom_quantity", true).commit();
        ControlItems order = open(openList(), "NAR-0001");
        order.findViewById(R.id.matrix_container).performClick();
        // The mode button opens a context menu, and the custom choice is fed in directly.
        order.findViewById(R.id.scan_mode_button).performClick();
        order.onContextItemSelected(new RoboMenuItem(R.id.mode_custom));
        // In custom mode, a scan of the screws code opens an amount dialog instead of adding one.
        scan(order, "3830000000031");
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.input_change)).setText("4");
        amount.findViewById(R.id.button_accept).performClick();
        amount.findViewById(R.id.button_accept).performClick();
        assertEquals("Wood screws 4x40 4.00", rows(order).get(1));

        // Decrease mode takes one per scan, so 4.00 becomes 3.00.
        order.onContextItemSelected(new RoboMenuItem(R.id.mode_decrease));
        scan(order, "3830000000031");
        assertEquals("Wood screws 4x40 3.00", rows(order).get(1));
    }

    @Test
    public void decreaseAsTheStartModeCountsDown() throws Exception {
        // With scan_action_rel set to 1, the screen starts in decrease mode. The gloves row of
        // NAR-0003 shows 2.00 before any scan, and one scan takes it to 1.00.
        prefs().putInt("scan_action_rel", 1).commit();
        ControlItems order = open(openList(), "NAR-0003");
        assertEquals("Work gloves L 2.00", rows(order).get(0));
        scan(order, "3830000000055");
        assertEquals("Work gloves L 1.00", rows(order).get(0));
    }

    @Test
    public void aCountPastTheOrderedQuantityAsksFirstAndAnUnknownCodeSaysSo() throws Exception {
        ControlItems order = open(openList(), "NAR-0001");
        // Two scans fill the hammer row's ordered 2.00. The third would go past it, so it asks
        // add_stock instead of counting.
        scan(order, HAMMER);
        scan(order, HAMMER);
        scan(order, HAMMER);
        assertEquals(order.getString(R.string.add_stock), message(alert()));
        // No keeps the count at 2.00. The full row is hidden, so show_all brings it back to be
        // read.
        press(AlertDialog.BUTTON_NEGATIVE);
        order.onContextItemSelected(new RoboMenuItem(R.id.show_all));
        assertEquals("Hammer 500 g 2.00", rows(order).get(0));
        scan(order, HAMMER);
        // Yes this time lets the count go past the order, to 3.00.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hammer 500 g 3.00", rows(order).get(0));

        // A code that matches no row brings an alert and leaves both counts as they were.
        scan(order, "1234567890123");
        assertEquals(order.getString(R.string.control_ean_not_found), message(alert()));
        assertEquals(Arrays.asList("Hammer 500 g 3.00", "Wood screws 4x40 0.00"), rows(order));
    }

    @Test
    public void scannedRowsHideAndTheRowsSort() throws Exception {
        // sort_order 4 is committed before the order opens, and the descending step below reverses
        // the two rows under it.
        prefs().putInt("sort_order", 4).commit();
        ControlItems order = open(openList(), "NAR-0002");
        // One scan counts the screwdriver set and hides it, leaving only the wall plugs row.
        scan(order, "3830000000024");
        assertEquals(Arrays.asList("Wall plugs 6 mm 0.00"), rows(order));
        order.findViewById(R.id.matrix_container).performClick();
        // items_visibility opens the menu holding show_all, and both rows return with their
        // counts.
        order.findViewById(R.id.items_visibility).performClick();
        order.onContextItemSelected(new RoboMenuItem(R.id.show_all));
        assertEquals(Arrays.asList("Screwdriver set 1.00", "Wall plugs 6 mm 0.00"), rows(order));

        order.findViewById(R.id.sort_products).performClick();
        order.onContextItemSelected(new RoboMenuItem(R.id.sort_descending));
        assertEquals(Arrays.asList("Wall plugs 6 mm 0.00", "Screwdriver set 1.00"), rows(order));
        // hide_scanned hides the counted row again, and the descending sort is kept.
        order.onContextItemSelected(new RoboMenuItem(R.id.hide_scanned));
        assertEquals(Arrays.asList("Wall plugs 6 mm 0.00"), rows(order));
    }

    @Test
    public void locationsShowAsTextOrAsChipsWhenTheServerAllowsSeveral() throws Exception {
        ControlDocuments list = openList();
        // By default a row shows its first location as plain text and hides the chip container.
        View row = rowViews(open(list, "NAR-0002")).get(0);
        assertEquals("A-01-02", ((TextView) row.findViewById(R.id.item_location)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.location_container).getVisibility());

        synchronized (server) {
            // The second open reflects the new parameter: the text hides and each of the product's
            // locations becomes a chip.
            server.data().getJSONObject("parameters").put("allowMultipleLocations", true);
        }
        row = rowViews(open(list, "NAR-0002")).get(0);
        assertEquals(View.GONE, row.findViewById(R.id.item_location).getVisibility());
        assertEquals(Arrays.asList("A-01-02", "B-02-01"), chips(row));
    }

    @Test
    public void withTheAdvancedModuleScansTakeStockFromTheScannedLocation() throws Exception {
        synchronized (server) {
            // With moduleAdvanced on, each chip also shows that location's stock.
            server.data().getJSONObject("parameters").put("moduleAdvanced", true);
        }
        // control_rel_hide is committed as false before the order opens. The counted row then
        // stays in view for the asserts below.
        prefs().putBoolean("control_rel_hide", false).commit();
        ControlItems order = open(openList(), "NAR-0002");
        assertEquals(Arrays.asList("A-01-02 20.00", "B-02-01 5.00"), chips(rowViews(order).get(0)));
        // A product scan before any location scan is refused with pass_location_first.
        scan(order, "3830000000024");
        assertEquals(order.getString(R.string.pass_location_first), message(alert()));
        press(AlertDialog.BUTTON_POSITIVE);

        // Scanning a location code selects it and shows a toast. The next product scan takes one
        // from that location, so 20.00 becomes 19.00.
        scan(order, "A-01-02");
        assertEquals("Location: A-01-02", ShadowToast.getTextOfLatestToast());
        scan(order, "3830000000024");
        assertEquals("Screwdriver set 1.00", rows(order).get(0));
        assertEquals(Arrays.asList("A-01-02 19.00", "B-02-01 5.00"), chips(rowViews(order).get(0)));

        order.onContextItemSelected(new RoboMenuItem(R.id.mode_decrease));
        // In decrease mode the scan opens a history dialog listing the one earlier count. Picking
        // that entry reverses the count and returns the stock to its location.
        scan(order, "3830000000024");
        ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, history.getAdapter().getCount());
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        assertEquals("Screwdriver set 0.00", rows(order).get(0));
        assertEquals(Arrays.asList("A-01-02 20.00", "B-02-01 5.00"), chips(rowViews(order).get(0)));

        order.onContextItemSelected(new RoboMenuItem(R.id.mode_increase));
        // The code P1 opens a notes-style dialog. After 5 is applied, the product scan brings
        // no_location_roduct_found and the count stays at 0.00.
        scan(order, "P1");
        Dialog mask = ShadowDialog.getLatestDialog();
        ((EditText) mask.findViewById(R.id.input_notes)).setText("5");
        mask.findViewById(R.id.apply_note).performClick();
        scan(order, "3830000000024");
        assertEquals(order.getString(R.string.no_location_roduct_found), message(alert()));
        assertEquals("Screwdriver set 0.00", rows(order).get(0));
    }

    @Test
    public void savedCountsComeBackWhenTheOrderIsResumed() throws Exception {
        ControlDocuments list = openList();
        ControlItems order = open(list, "NAR-0001");
        scan(order, HAMMER);
        // Leaving with an unsent count asks finish_anyway, and the neutral button saves the counts
        // instead of dropping them.
        order.onBackPressed();
        assertEquals(order.getString(R.string.finish_anyway), message(alert()));
        press(AlertDialog.BUTTON_NEUTRAL);
        // The screen finishes once saving is done. The test waits on isFinishing before it checks
        // the toast and the server's savedScan flag.
        Jobs.waitUntil(order::isFinishing);
        assertEquals(order.getString(R.string.document_saved), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals(1, document("1001").getInt("savedScan"));
        }

        // After the reload, the first order's number carries the saved marker at drawable index 2,
        // the right-hand side.
        listScreen.pause().resume();
        ListView orders = list.findViewById(R.id.documentsListView);
        Jobs.waitUntil(() -> ((TextView) orders.getAdapter().getView(0, null, orders).findViewById(R.id.input_number))
                .getCompoundDrawables()[2] != null);
        // open() answers yes to resuming, so the saved hammer count of 1.00 comes back.
        ControlItems resumed = open(list, "NAR-0001");
        assertEquals(Arrays.asList("Hammer 500 g 1.00", "Wood screws 4x40 0.00"), rows(resumed));
    }

    @Test
    public void ordersOfOneRecipientAreMergedAndCountedAsOne() throws Exception {
        ControlDocuments list = openList();
        ListView orders = list.findViewById(R.id.documentsListView);
        // A long press on the first order opens a chooser holding two orders.
        longPress(orders, 0);
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView choice = popup.findViewById(R.id.customer_documents_list);
        assertEquals(2, choice.getAdapter().getCount());
        // Both entries are clicked to select them before button_select_docs merges them.
        choice.performItemClick(choice.getAdapter().getView(0, null, choice), 0, 0);
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);
        popup.findViewById(R.id.button_select_docs).performClick();

        ControlItems merged = Robolectric.buildActivity(ControlItems.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The merged screen shows its alert some time after it starts, so the test waits until the
        // latest dialog is an AlertDialog.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(message(alert()).startsWith("Merged NAR-0001, NAR-0002"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The merged order has four rows and a new number, and the server marks both original
        // orders merged.
        Jobs.waitUntil(() -> rows(merged).size() == 4);
        assertEquals("NAR-0005", ((TextView) merged.findViewById(R.id.toolbar_subtitle)).getText().toString());
        synchronized (server) {
            assertEquals("merged", document("1001").getString("status"));
            assertEquals("merged", document("1002").getString("status"));
        }
    }

    @Test
    public void mergingSaysWhyItCannot() throws Exception {
        ControlDocuments list = openList();
        ListView orders = list.findViewById(R.id.documentsListView);
        // Three refusals are checked in turn: the third order cannot be merged, an empty choice is
        // refused, and a server parameter turns merging off.
        longPress(orders, 2);
        assertEquals(list.getString(R.string.merging_impossible), ShadowToast.getTextOfLatestToast());

        longPress(orders, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_select_docs).performClick();
        assertEquals(list.getString(R.string.no_documents_selected), ShadowToast.getTextOfLatestToast());

        synchronized (server) {
            // allowMerging 0 reaches the app on refresh. The wait ends once the static
            // Kolektor.sAllowMerging has taken that value.
            server.data().getJSONObject("parameters").put("allowMerging", 0);
        }
        list.findViewById(R.id.refresh_button).performClick();
        Jobs.waitUntil(() -> Kolektor.sAllowMerging == 0);
        longPress(orders, 0);
        assertEquals(list.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Taps the order in the list and starts the screen it opens, answering yes to resuming. */
    private ControlItems open(ControlDocuments list, String number) {
        // indexOf gives the adapter position only while no row is filtered out, because numbers()
        // skips empty rows. The number must be one the list shows.
        int position = numbers(list).indexOf(number);
        ListView view = list.findViewById(R.id.documentsListView);
        // A fresh row view is built with getView and clicked, so the row need not be laid out.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        // A saved order first asks whether to resume, and a showing alert is answered yes. A
        // dialog left over from earlier is ignored once it is no longer showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // The ControlItems screen is built and set up directly from the intent the click started.
        ControlItems order = Robolectric.buildActivity(ControlItems.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // This returns only after the order's rows have loaded.
        Jobs.waitUntil(() -> !rows(order).isEmpty());
        return order;
    }

    /** The rows the order shows (hidden rows show an empty row), as a user sees them. */
    private static List<View> rowViews(ControlItems order) {
        RecyclerView view = order.findViewById(R.id.list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = view.getAdapter();
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder of its own view type, so rows off screen
            // count too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Holders without inputName are the empty rows left for hidden items, and they are
            // skipped.
            if (row.itemView.findViewById(R.id.inputName) != null) shown.add(row.itemView);
        }
        return shown;
    }

    /** Name and counted quantity of each row shown. */
    private static List<String> rows(ControlItems order) {
        List<String> shown = new ArrayList<>();
        for (View row : rowViews(order)) {
            // Each row reads as the name, a space and the counted quantity, for example "Hammer
            // 500 g 1.00".
            shown.add(((TextView) row.findViewById(R.id.inputName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.inputQuantityLeft)).getText());
        }
        return shown;
    }

    /** The location chips of a row, with the stock where it shows. */
    private static List<String> chips(View row) {
        RecyclerView grid = row.findViewById(R.id.location_items);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every chip is created with view type 0.
            RecyclerView.ViewHolder chip = adapter.createViewHolder(grid, 0);
            adapter.bindViewHolder(chip, i);
            TextView stock = chip.itemView.findViewById(R.id.location_quantity);
            // The stock text is appended only while it is visible: "A-01-02" without stock, or
            // "A-01-02 20.00" with it.
            shown.add(((TextView) chip.itemView.findViewById(R.id.location_item)).getText()
                    + (stock.getVisibility() == View.VISIBLE ? " " + stock.getText() : ""));
        }
        return shown;
    }

    /** A code typed into the code field and Enter. */
    private static void scan(ControlItems order, String code) {
        EditText field = order.findViewById(R.id.inputEanTest);
        field.setText(code);
        // Only the Enter down event goes to the field. Idling then runs what the key posted to the
        // main looper.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A keyboard-wedge scanner: one key press per character, then Enter. */
    private static void wedge(ControlItems order, String code) {
        // getEvents turns each character into the key events a virtual keyboard would send. They
        // go to the activity rather than to a field, as a scanner acting as a keyboard sends them.
        KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray());
        for (KeyEvent key : keys) order.dispatchKeyEvent(key);
        // Enter is sent both down and up to end the code.
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static void longPress(ListView list, int position) {
        // The long-click listener is called directly with a freshly built row view, so the row
        // need not be on screen.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    /** A button of the open alert; its listener runs from the main looper. */
    private static void press(int button) {
        // The latest dialog must be an AlertDialog with this button.
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private ControlDocuments openList() {
        MainActivity main = Jobs.startMain();
        // buttonControl11 is the main-menu button that starts ControlDocuments here.
        main.findViewById(R.id.buttonControl11).performClick();
        // The controller is kept in listScreen for the later pause and resume.
        listScreen = Robolectric.buildActivity(ControlDocuments.class, shadowOf(main).getNextStartedActivity()).setup();
        ControlDocuments list = listScreen.get();
        // This waits until at least one order shows.
        Jobs.waitUntil(() -> !numbers(list).isEmpty());
        return list;
    }

    /** The order numbers the list shows, top to bottom (filtered-out rows show an empty row). */
    private static List<String> numbers(ControlDocuments list) {
        ListView view = list.findViewById(R.id.documentsListView);
        List<String> shown = new ArrayList<>();
        // Before the adapter is set, the loop ends at once and returns an empty list, which
        // openList() waits past.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            TextView number = view.getAdapter().getView(i, null, view).findViewById(R.id.input_number);
            // Rows without input_number are the empty rows of filtered-out orders, so they are
            // left out.
            if (number != null) shown.add(number.getText().toString());
        }
        return shown;
    }

    private static void pickDate(ControlDocuments list, int field, int year, int month, int day) {
        list.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_pickerr)).updateDate(year, month, day);
        // The looper is not idled here. The custom-range test waits on the list afterwards
        // instead.
        picker.findViewById(R.id.button_done).performClick();
    }

    private JSONObject document(String id) throws Exception {
        for (int i = 0; i < server.data().getJSONArray("documents").length(); i++) {
            // The array is fetched again on each pass. The entry returned is live, so puts on it
            // change the server's data.
            JSONObject d = server.data().getJSONArray("documents").getJSONObject(i);
            if (d.getString("id").equals(id)) return d;
        }
        // A missing id fails the test.
        throw new AssertionError("no document " + id);
    }
}
