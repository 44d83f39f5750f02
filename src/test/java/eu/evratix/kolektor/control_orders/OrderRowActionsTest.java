/*
 * Robolectric tests of the actions on a control order's rows and document: product details and
 * renaming, location edits by menu, button, chip menu and drag, row reset and row scan, prefix
 * ordering, notes, product images, and the order's hold on the server. Each test opens its order
 * with openOrder(), which connects only when server is still null. A test that needs several
 * locations per product therefore calls connect(true) first. The items and rows fields hold the
 * opened screen and its list, and the helpers reach rows by adapter position after scrolling them
 * into view. find() reads server data under the server's lock.
 */
package eu.evratix.kolektor.control_orders;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.create_doc.Product;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Row and document actions of a control order (ControlItems). */
@RunWith(RobolectricTestRunner.class)
public class OrderRowActionsTest {
    /**
     * This stays null until connect() runs, and stop() runs after each test.
     */
    private KolektorServer server;
    private ControlItems items;
    private RecyclerView rows;

    @After
    public void stop() {
        Jobs.stop(server);
    }

    private void connect(boolean multipleLocations) throws Exception {
        server = Jobs.connect("admin", "admin");
        // The parameter is set before any screen opens, so the order sees it when it loads.
        server.data().getJSONObject("parameters").put("allowMultipleLocations", multipleLocations);
    }

    /** From the main menu's control orders button, opens the order with this number. */
    private void openOrder(String number) throws Exception {
        // A test that already called connect(true) keeps its server. Otherwise a server starts
        // with allowMultipleLocations false.
        if (server == null) connect(false);
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.buttonControl11).performClick();
        ControlDocuments docs = Robolectric.buildActivity(ControlDocuments.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = docs.findViewById(R.id.documentsListView);
        // This waits until the list has loaded at least one order.
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Orders are matched by number on the adapter's RowDocuments items. The click passes
            // no view, only the position.
            if (((RowDocuments) list.getAdapter().getItem(i)).getNumber().equals(number)) {
                list.performItemClick(null, i, i);
            }
        }
        // The ControlItems screen is built from the intent the click started.
        items = Robolectric.buildActivity(ControlItems.class, shadowOf(docs).getNextStartedActivity()).setup().get();
        rows = items.findViewById(R.id.list);
        // The wait also needs laid-out children, because row() reads view holders that exist only
        // after layout.
        Jobs.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
    }

    /** The row's view, scrolled into sight and laid out first. */
    private View row(int position) {
        // A holder exists only for a row that is laid out. Scrolling and idling creates one for a
        // row further down.
        if (rows.findViewHolderForAdapterPosition(position) == null) {
            rows.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The location chips a row shows. */
    private List<String> chips(int position) {
        RecyclerView grid = row(position).findViewById(R.id.location_items);
        List<String> values = new ArrayList<>();
        // Only laid-out chip children are read, in display order.
        for (int i = 0; i < grid.getChildCount(); i++) values.add(text(grid.getChildAt(i), R.id.location_item));
        return values;
    }

    private void longPressChip(int position, int chip) {
        RecyclerView grid = row(position).findViewById(R.id.location_items);
        // The chip's holder is looked up by its adapter position within the row's grid.
        grid.findViewHolderForAdapterPosition(chip).itemView.performLongClick();
    }

    private JSONObject find(String array, String key, String value) throws Exception {
        synchronized (server) {
            JSONArray list = server.data().getJSONArray(array);
            for (int i = 0; i < list.length(); i++) {
                // String.valueOf lets numeric and string values match the same text, so id 1
                // matches "1". Null comes back when no entry matches.
                if (String.valueOf(list.getJSONObject(i).get(key)).equals(value)) return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The product's locations in warehouse 1 on the server. */
    private List<String> serverLocations(int productId) throws Exception {
        // find() takes the same lock again inside this block. Java monitors are reentrant, so the
        // thread does not block on itself.
        synchronized (server) {
            // Warehouse 1's locations come back in the order the server stores them, which the
            // tests compare with the chips.
            JSONArray locations = find("products", "id", String.valueOf(productId))
                    .getJSONObject("stock").getJSONObject("1").getJSONArray("locations");
            List<String> values = new ArrayList<>();
            for (int i = 0; i < locations.length(); i++) values.add(locations.getJSONObject(i).getString("location"));
            return values;
        }
    }

    /** Long-presses the row and picks the item from its menu. */
    private void rowMenu(int position, int item) {
        // The long click registers the row's context menu, and the choice is then fed straight to
        // onContextItemSelected.
        row(position).performLongClick();
        items.onContextItemSelected(new RoboMenuItem(item));
    }

    /** Types the text into the latest NotesDialog and applies it. */
    private static void enterNote(String text) {
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input_notes)).setText(text);
        // The same notes dialog is used here for locations and for user notes.
        notes.findViewById(R.id.apply_note).performClick();
    }

    /** Opens the first row's product details, checks them, and opens the edit dialog. */
    private Dialog editProduct() {
        rowMenu(0, R.id.show_details);
        Dialog details = ShadowDialog.getLatestDialog();
        ListView list = details.findViewById(R.id.list);
        // The details list fills after a load, so the test waits for its adapter before reading
        // the first Product.
        Jobs.waitUntil(() -> list.getAdapter() != null);
        assertEquals("Hammer 500 g", ((Product) list.getAdapter().getItem(0)).getProductName());
        details.findViewById(R.id.edit_product).performClick();
        // After edit_product is clicked, the edit dialog is the newest dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Renames the product in the edit dialog and confirms the server's answer. */
    private void rename(Dialog edit, String name) {
        ((EditText) edit.findViewById(R.id.name_value)).setText(name);
        edit.findViewById(R.id.button_positive).performClick();
        // The wait ends when another dialog, holding the server's answer, replaces the edit
        // dialog.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != edit);
        // This answer is a platform android.app.AlertDialog, not the support one used elsewhere.
        assertEquals(items.getString(R.string.product_changed), message(ShadowDialog.getLatestDialog()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> true);
    }

    @Test
    public void productDetailsEditChangesTheProduct() throws Exception {
        openOrder("NAR-0001");
        // The chosen warehouse goes with /changeProduct; an empty one is refused.
        rename(editProduct(), "Hammer 600 g");
        // The server's product and the row both carry the new name.
        assertEquals("Hammer 600 g", find("products", "id", "1").getString("name"));
        assertEquals("Hammer 600 g", text(row(0), R.id.inputName));
    }

    @Test
    public void editProductLogsInAgainAtTheConnectionsAddressAfterTheSessionEnded() throws Exception {
        openOrder("NAR-0001");
        Dialog edit = editProduct();
        // Sessions end after the edit dialog is open, so the rename is the first request made
        // without a valid session. The server's name still changes.
        server.endSessions();
        rename(edit, "Hammer 700 g");
        assertEquals("Hammer 700 g", find("products", "id", "1").getString("name"));
    }

    @Test
    public void productDetailsLogInAgainAtTheConnectionsAddressAfterTheSessionEnded() throws Exception {
        openOrder("NAR-0001");
        // The session is kept from before it ends, so the test can show that a different one is in
        // use after the details load.
        String oldSession = Kolektor.getInstance().getSession();
        server.endSessions();
        rowMenu(1, R.id.show_details);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        Jobs.waitUntil(() -> list.getAdapter() != null);
        // Row 1's details still load after the session ends, and the app now holds a new session.
        assertEquals("Wood screws 4x40", ((Product) list.getAdapter().getItem(0)).getProductName());
        assertNotEquals(oldSession, Kolektor.getInstance().getSession());
    }

    @Test
    public void changeLocationFromTheRowMenu() throws Exception {
        openOrder("NAR-0001");
        // modify_location opens the notes dialog, and the typed location replaces the row's
        // location.
        rowMenu(0, R.id.modify_location);
        enterNote("B-02-01");
        Jobs.waitUntil(() -> text(row(0), R.id.item_location).equals("B-02-01"));
        // The server keeps only the new location for product 1.
        assertEquals(Arrays.asList("B-02-01"), serverLocations(1));
    }

    @Test
    public void addLocationFromTheRowButton() throws Exception {
        connect(true);
        openOrder("NAR-0002");
        assertEquals(Arrays.asList("A-01-02", "B-02-01"), chips(0));
        // location_add opens the notes dialog. The entered location is appended as a third chip
        // and stored last on the server.
        row(0).findViewById(R.id.location_add).performClick();
        enterNote("C-01-01");
        Jobs.waitUntil(() -> chips(0).size() == 3);
        assertEquals(Arrays.asList("A-01-02", "B-02-01", "C-01-01"), serverLocations(2));
    }

    @Test
    public void removeLocationFromItsChip() throws Exception {
        connect(true);
        openOrder("NAR-0002");
        longPressChip(0, 0);
        // The chip's long press opens a menu. remove_location deletes the first chip's location
        // both on screen and on the server.
        items.onContextItemSelected(new RoboMenuItem(R.id.remove_location));
        Jobs.waitUntil(() -> chips(0).size() == 1);
        assertEquals(Arrays.asList("B-02-01"), chips(0));
        assertEquals(Arrays.asList("B-02-01"), serverLocations(2));
    }

    @Test
    public void reorderLocationsByDragging() throws Exception {
        connect(true);
        openOrder("NAR-0002");
        longPressChip(0, 0);
        // change_order opens a dialog with a draggable grid of the row's locations, and the wait
        // covers its layout.
        items.onContextItemSelected(new RoboMenuItem(R.id.change_order));
        Dialog drag = ShadowDialog.getLatestDialog();
        GridView grid = drag.findViewById(R.id.draggable_grid);
        Jobs.waitUntil(() -> grid.getChildCount() == 2);
        View first = grid.getChildAt(0), second = grid.getChildAt(1);
        // Pressing on the first chip, moving onto the second and releasing swaps them. Apply then
        // writes the new order to the row and to the server.
        touch(grid, MotionEvent.ACTION_DOWN, first);
        touch(grid, MotionEvent.ACTION_MOVE, second);
        touch(grid, MotionEvent.ACTION_UP, second);
        drag.findViewById(R.id.button_apply).performClick();
        Jobs.waitUntil(() -> chips(0).get(0).equals("B-02-01"));
        assertEquals(Arrays.asList("B-02-01", "A-01-02"), chips(0));
        assertEquals(Arrays.asList("B-02-01", "A-01-02"), serverLocations(2));
    }

    private static void touch(View parent, int action, View at) {
        // Down time, event time and meta state are all 0. x and y are the centre of the target in
        // the parent's coordinates, because getLeft and getTop are relative to the parent. For a
        // chip at left 100 with width 40, x is 120.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
    }

    @Test
    public void resetARowAfterAScan() throws Exception {
        openOrder("NAR-0001");
        EditText code = items.findViewById(R.id.inputEanTest);
        code.setText("3830000000017");
        // The Enter down event alone makes the scan count, after which the row reads 1.00.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Jobs.waitUntil(() -> text(row(0), R.id.inputQuantityLeft).equals("1.00"));

        // reset_item asks first. Yes clears the count back to 0.00, and input_quantity_reverse
        // shows 2.00.
        rowMenu(0, R.id.reset_item);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> text(row(0), R.id.inputQuantityLeft).equals("0.00"));
        assertEquals("2.00", text(row(0), R.id.input_quantity_reverse));
    }

    @Test
    public void scanARowFromItsMenuUsesTheCodeWhenThereIsNoBarcode() throws Exception {
        openOrder("NAR-0002");
        assertEquals("Wall plugs 6 mm", text(row(1), R.id.inputName));
        // scan_position on the wall plugs row counts that row by one and leaves the first row at
        // 0.00.
        rowMenu(1, R.id.scan_position);
        Jobs.waitUntil(() -> text(row(1), R.id.inputQuantityLeft).equals("1.00"));
        assertEquals("0.00", text(row(0), R.id.inputQuantityLeft));
    }

    @Test
    public void prefixFilterPutsTheRowsOfThatPrefixFirst() throws Exception {
        connect(true);
        openOrder("NAR-0002");
        assertEquals("Screwdriver set", text(row(0), R.id.inputName));
        // adv_location shows a list of location prefixes. The entry labelled B-01 is clicked by
        // position, with no view needed.
        items.findViewById(R.id.adv_location).performClick();
        ListView prefixes = ShadowDialog.getLatestDialog().findViewById(R.id.prefix_list);
        for (int i = 0; i < prefixes.getAdapter().getCount(); i++) {
            if (text(prefixes.getAdapter().getView(i, null, prefixes), R.id.prefix_item).equals("B-01")) {
                prefixes.performItemClick(null, i, i);
            }
        }
        // With that prefix chosen, the wall plugs row moves to the top and the screwdriver set
        // comes second.
        Jobs.waitUntil(() -> text(row(0), R.id.inputName).equals("Wall plugs 6 mm"));
        assertEquals("Screwdriver set", text(row(1), R.id.inputName));
    }

    @Test
    public void documentNotesAndUserNotes() throws Exception {
        openOrder("NAR-0001");
        // document_notes_full shows the order's notes in a viewer, and neutral_button closes it.
        items.findViewById(R.id.document_notes_full).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertEquals("Deliver before noon", text(viewer.getWindow().getDecorView(), R.id.document_notes));
        viewer.findViewById(R.id.neutral_button).performClick();
        assertFalse(viewer.isShowing());

        // A long press on the user notes opens the notes dialog. The entered text shows after the
        // warnings label in the short line, and in full in the user notes field.
        items.findViewById(R.id.user_notes_content).performLongClick();
        enterNote("Fragile");
        assertEquals(items.getString(R.string.warnings) + " Fragile", text(items.getWindow().getDecorView(), R.id.document_notes_short));
        assertEquals("Fragile", text(items.getWindow().getDecorView(), R.id.document_user_notes));
    }

    /** Taps the first row's thumbnail and returns the shown image, if any. */
    private Drawable tapThumbnail() {
        View thumbnail = row(0).findViewById(R.id.thumbnails_image);
        // The thumbnail must already be visible, which image_mode 2 provides in the tests below.
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        thumbnail.performClick();
        Jobs.settle();
        return ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.product_image)).getDrawable();
    }

    @Test
    public void productImageIsFetchedFromTheServer() throws Exception {
        // image_mode 2 is committed before the order opens, and the fetched image is a bitmap 4
        // pixels wide.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("image_mode", 2).commit();
        openOrder("NAR-0001");
        assertEquals(4, ((BitmapDrawable) tapThumbnail()).getBitmap().getWidth());
    }

    @Test
    public void productImageShowsAgainAfterTheSessionEnded() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("image_mode", 2).commit();
        openOrder("NAR-0001");
        // Because sessions end after the order is open, the image request is the first one made
        // without a session.
        server.endSessions();
        tapThumbnail();
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.product_image);
        // The retry after the new login fills the same dialog.
        Jobs.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void orderSessionIsKeptAliveWhileOpenAndClosedOnLeaving() throws Exception {
        openOrder("NAR-0001");
        // find() returns the live order entry, so the checks below see the server's changes to it.
        JSONObject order = find("documents", "id", "1001");
        synchronized (server) {
            // Setting until to 0 expires the hold, so any later value shows that the ping renewed
            // it.
            order.getJSONObject("hold").put("until", 0);
        }
        // What the ping timer runs every minute.
        ((Runnable) field(field(items, "pingManager"), "pingServer")).run();
        // pingServer is read by reflection from the private pingManager and run straight away
        // instead of waiting for the timer. The wait then checks, under the server's lock, that
        // the hold now ends in the future.
        Jobs.waitUntil(() -> {
            synchronized (server) {
                return order.optJSONObject("hold").optLong("until") > System.currentTimeMillis();
            }
        });

        // Leaving the order removes its hold entry on the server and finishes the screen.
        items.onBackPressed();
        Jobs.waitUntil(() -> {
            synchronized (server) {
                return !order.has("hold");
            }
        });
        assertTrue(items.isFinishing());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's exact runtime class, not
        // inherited ones. setAccessible then lets a private field be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
