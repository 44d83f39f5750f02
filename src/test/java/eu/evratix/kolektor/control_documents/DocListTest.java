/*
 * Robolectric tests of the control-document list screen, run against the KolektorServer from
 * Jobs.connect(). Each test opens the list through the main menu. It then drives the type and date
 * spinners, the sort menu, the text filter and row taps, and checks the rows and the intent a tap
 * starts. start() adds a second delivery note to the server data before any screen opens, so every
 * list load sees two notes, and stop() shuts the server down after each test. The helpers read
 * rows as laid-out ListView children, so they idle the main looper first.
 */
package eu.evratix.kolektor.control_documents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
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

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The list of control documents (DocList), opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class DocListTest {
    private KolektorServer server;
    private DocList list;
    private ListView rows;

    @Before
    public void start() throws Exception {
        server = Jobs.connect("admin", "admin");
        // A second delivery note, to another customer and two days later.
        JSONObject second = new JSONObject(document("2001").toString()).put("id", "2003").put("number", "DOB-0002")
                .put("numberInt", 2).put("date", "2025-05-08").put("recipientId", 1).put("notes", "");
        // Parsing the string form of note 2001 gives a separate JSONObject, so the puts change
        // only the copy. The copy is appended to the array that server.data() holds before
        // openList() runs, so the first load can include it.
        server.data().getJSONArray("documents").put(second);
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    @Test
    public void theListShowsTheChosenTypeAndOpensADocument() throws Exception {
        openList();
        // The two rows are note 2001 and the copy added in start().
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("DOB-0001", text(first, R.id.input_number));
        assertEquals("Mojster s.p.", text(first, R.id.input_recipient));
        assertEquals("Check the hammers", text(first, R.id.input_notes));
        assertEquals("Glavni trg 3, Kranj", text(first, R.id.input_address));

        ((Spinner) list.findViewById(R.id.spinner_type)).setSelection(1);
        // Position 1 of the type spinner switches the list to another document type. The wait
        // covers the reload, which ends with exactly one row showing that number.
        Jobs.waitUntil(() -> rows.getChildCount() == 1 && "PRE-0001".equals(number(0)));
        assertEquals("# INV-2025-118", text(rows.getChildAt(0), R.id.input_foreign_number));

        // The tap is not launched as an activity; the shadow records the intent, which the asserts
        // read back.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(DocItems.class.getName(), open.getComponent().getClassName());
        assertEquals("2002", open.getStringExtra("docID"));
        // The document type travels as a string extra. saved is 0 because this document has no
        // saved scan.
        assertEquals("3", open.getStringExtra("documentType"));
        assertEquals("PRE-0001", open.getStringExtra("number"));
        assertEquals(0, open.getIntExtra("saved", -1));
    }

    @Test
    public void aCustomRangeLoadsOnceBothDatesAreChosen() throws Exception {
        openList();
        ((Spinner) list.findViewById(R.id.spinner_date)).setSelection(4);
        // Position 4 of the date spinner is the custom range. Idling lets the selection listener
        // run before the calendar layout's visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.calendar_layout).getVisibility());

        // DatePicker months count from zero, so month 4 is written as 05 in the field.
        pickDate(R.id.date_from, 2025, 4, 7);
        assertEquals("2025-05-07", ((EditText) list.findViewById(R.id.date_from)).getText().toString());
        pickDate(R.id.date_to, 2025, 4, 31);
        // After the second date is set the list loads again, and the picked range leaves only the
        // added note.
        Jobs.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("DOB-0002", number(0));
    }

    @Test
    public void sortingReversesAndTheTextFilterHidesOtherRows() throws Exception {
        // commit() writes the sort preference synchronously before the list opens, so the list can
        // read it when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("control_doc_sort", 1).commit();
        openList();
        list.findViewById(R.id.sort_documents).performClick();
        // The click opens the context menu, and the descending choice is fed in directly as a
        // RoboMenuItem.
        list.onContextItemSelected(new RoboMenuItem(R.id.sort_descending));
        Jobs.waitUntil(() -> "DOB-0002".equals(number(0)));
        assertEquals("DOB-0001", number(1));

        list.findViewById(R.id.show_input).performClick();
        EditText filter = list.findViewById(R.id.input_filter);
        // The lower-case text still keeps the note whose recipient name starts with a capital, so
        // matching here ignores case.
        filter.setText("mojster");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The filter keeps the row count and draws the hidden note as an empty row. Position 0
        // therefore reads null, while the match stays at position 1 under the descending sort.
        Jobs.waitUntil(() -> number(0) == null);
        assertEquals("DOB-0001", number(1));
    }

    @Test
    public void aSavedDocumentAsksWhetherToResume() throws Exception {
        // Editing the live server entry before openList() makes the first load mark note 2001 as
        // saved.
        document("2001").put("savedScan", 1);
        openList();
        TextView number = rows.getChildAt(0).findViewById(R.id.input_number);
        // Index 2 of getCompoundDrawables() is the right-hand drawable, and only the saved note
        // carries one.
        assertNotNull(number.getCompoundDrawables()[2]);
        assertNull(((TextView) rows.getChildAt(1).findViewById(R.id.input_number)).getCompoundDrawables()[2]);

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // A tap on a saved note shows a question dialog instead of starting an activity at once.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.saved_state_found_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Yes resumes, so the intent carries saved 1. Idling runs the button's listener before the
        // intent is read.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("saved", -1));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No starts the same document afresh, with saved 0.
        shadowOf(Looper.getMainLooper()).idle();
        Intent fresh = shadowOf(list).getNextStartedActivity();
        assertEquals("2001", fresh.getStringExtra("docID"));
        assertEquals(0, fresh.getIntExtra("saved", -1));
    }

    private void openList() {
        MainActivity main = Jobs.startMain();
        main.findViewById(R.id.buttonControlDocuments).performClick();
        list = Robolectric.buildActivity(DocList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        rows = list.findViewById(R.id.documentsListView);
        // This waits for the first answer to fill both rows.
        Jobs.waitUntil(() -> rows.getChildCount() == 2);
        // Both spinners load at the start; the second answer is waited for too.
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order. The countdown
        // therefore runs only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        Jobs.waitUntil(() -> loaded.getCount() == 0);
    }

    /** The date field tapped, the day set on the picker and Done. */
    private void pickDate(int field, int year, int month, int day) {
        list.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_pickerr)).updateDate(year, month, day);
        picker.findViewById(R.id.button_done).performClick();
        // Idling runs the Done button's listener, so the date field's text is set before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The document number shown in a row; null for a row drawn empty by the filter. */
    private String number(int row) {
        // Idling first lets a pending filter or sort redraw the rows.
        shadowOf(Looper.getMainLooper()).idle();
        View view = rows.getChildAt(row);
        // getChildAt returns null past the last laid-out row. A row without input_number is an
        // empty row drawn by the filter. Both cases give null.
        return view == null || view.findViewById(R.id.input_number) == null ? null : text(view, R.id.input_number);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JSONObject document(String id) throws Exception {
        // The live object from the server's array is returned, so a caller's puts change what the
        // server holds.
        JSONArray all = server.data().getJSONArray("documents");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        // A missing id fails the test at once instead of returning null.
        throw new AssertionError("no document " + id);
    }
}
