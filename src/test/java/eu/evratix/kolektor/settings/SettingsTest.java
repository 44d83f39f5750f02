/*
 * Exercises the settings screen against two stub servers. One is the server Jobs.connect logs
 * into, stored as connection "start". The other has one warehouse removed, so every switch of
 * connection shows in the main screen's warehouse spinner. start builds the main activity, waits
 * for its warehouses and opens settings from it; the tests then work the preference list, its
 * dialogs and the connection rows through the helper methods. Stored connections are read straight
 * from the content provider as "name:active" pairs, and the active row's id is also checked in the
 * "active" preference.
 */
package eu.evratix.kolektor.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.database.connection.Connections;
import eu.evratix.kolektor.database.connection.ConnectionsContentDescriptor.Connection;
import eu.evratix.kolektor.database.error.AppErrorContentDescriptor;
import eu.evratix.kolektor.stubs.KolektorServer;
import eu.evratix.kolektor.tools.preferences.SettingsActivity;
import eu.evratix.kolektor.tools.preferences.default_prefs.CustomListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the server connections, the app settings the screens read, app info, error log, image size. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * warehouses() tells which server the main screen loaded from: 2 warehouses for server, 1 for
     * other, and 0 once no connection is active.
     */
    private KolektorServer server, other;
    private ActivityController<MainActivity> main;
    private SettingsActivity settings;

    @Before
    public void start() throws Exception {
        // Static state on MainActivity is reset, so each test starts the main screen from the same
        // values.
        ReflectionHelpers.setStaticField(MainActivity.class, "source", "");
        MainActivity.needRefresh = false;
        server = Jobs.connect("admin", "admin");
        other = KolektorServer.start(0);
        other.data().getJSONArray("warehouses").remove(1);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen fills its warehouse spinner from server. Settings are opened only after
        // both warehouses are there.
        Jobs.waitUntil(() -> warehouses() == 2);
        main.get().findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        Jobs.stop(server);
        other.stop();
    }

    @Test
    public void aNewConnectionIsCheckedStoredAsTheOnlyActiveOneWithItsPermissionsAndTheMainScreenReloads() {
        // As after a login of a user who may not print labels; the new login may.
        Kolektor.sAllowPrintLabels = 0;
        // newConnection already taps save once. The dialog closes only after the check against
        // other has passed.
        AlertDialog dialog = newConnection("Shop server", "admin", "admin", other.url());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // a second tap while the first is checked
        Jobs.waitUntil(() -> !dialog.isShowing());
        Jobs.settle();
        // The new login's permissions are applied on save, so the print-labels flag goes from 0 to
        // 1.
        assertEquals(1, Kolektor.sAllowPrintLabels);
        assertEquals(settings.getString(R.string.connection_saved), ShadowToast.getTextOfLatestToast());
        // The new row becomes the only active connection, and start drops to 0.
        assertEquals("start:0 Shop server:1", connections());
        assertEquals(id(other.url()), PreferenceManager.getDefaultSharedPreferences(settings).getInt("active", 0));
        assertTrue(rowNames().contains("Shop server"));

        // Pausing and resuming the main screen makes it reload from the new active server, whose
        // spinner has one warehouse.
        main.pause().resume();
        Jobs.waitUntil(() -> warehouses() == 1);
    }

    @Test
    public void aNewConnectionIsRefusedForAnEmptyFieldAStoredAddressAndAWrongPassword() {
        // The empty name is refused with a toast and the dialog stays open, so fill can reuse the
        // dialog for the next attempt.
        AlertDialog dialog = newConnection("", "admin", "admin", other.url());
        assertEquals(settings.getString(R.string.connection_empty_fields), ShadowToast.getTextOfLatestToast());

        // server.url() is already stored as start, so the same address under a new name is
        // refused.
        fill(dialog, "Again", "admin", "admin", server.url());
        assertEquals(settings.getString(R.string.connection_exist), ShadowToast.getTextOfLatestToast());

        // A wrong password is refused by other itself. Its message comes in a new dialog while the
        // form stays open, and nothing is stored.
        fill(dialog, "Shop server", "admin", "nope", other.url());
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("Wrong password for login 'admin'.", message(ShadowDialog.getLatestDialog()));
        assertTrue(dialog.isShowing());
        assertEquals("start:1", connections());
    }

    @Test
    public void storedConnectionsAreConnectedModifiedAndRemovedAndTheMainScreenFollows() {
        // A second connection is inserted straight into the provider as inactive. The settings
        // list then shows it without any tap.
        settings.getContentResolver().insert(Connection.CONTENT_URI, Connection.toContentValues(
                new Connections("shop", "admin", "admin", other.url(), 0)));
        Jobs.waitUntil(() -> rowNames().contains("shop"));

        // Connect makes shop the only active row and stores its id as active. It also moves the
        // connected mark from start to shop.
        choose("shop", 0);
        assertEquals("start:0 shop:1", connections());
        assertEquals(id(other.url()), PreferenceManager.getDefaultSharedPreferences(settings).getInt("active", 0));
        assertTrue(connected("shop"));
        assertFalse(connected("start"));
        main.pause().resume();
        Jobs.waitUntil(() -> warehouses() == 1);

        // Modify opens a support-library dialog. Renaming start keeps it inactive and leaves shop
        // connected.
        choose("start", 1);
        android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.inputName)).setText("office");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> rowNames().contains("office"));
        assertEquals("office:0 shop:1", connections());
        assertFalse(connected("office"));
        assertTrue(connected("shop"));

        // Removing the active shop leaves only office, which is inactive, so the spinner has no
        // warehouses after the resume.
        choose("shop", 2);
        Jobs.waitUntil(() -> !rowNames().contains("shop"));
        assertEquals("office:0", connections());
        main.pause().resume();
        Jobs.waitUntil(() -> warehouses() == 0);
    }

    /** Per settings group, each key the screens read with the reader's default: ints are lists, booleans checkboxes. */
    private static final String[][] GROUPS = {
            {"General", "camera_scan=false decimal_places=2 display_product=0 image_mode=0 divider_value=0"
                    + " loc_columns_value=2 loc_prefix_size_value=4 keyboard_index=0"},
            {"Orders", "display_customer=0 del_address=true completion_date=false sort_docs=0 sort_order=0"
                    + " scan_action_rel=0 rel_custom_quantity=false control_rel_hide=true localization=true order_number=false"},
            {"Control documents", "control_doc_display_customer=0 control_doc_sort=0 control_doc_sort_order=0"
                    + " control_doc_default_scan=0 control_doc_custom_quantity=false control_doc_change_loc=false"
                    + " control_doc_hide=true control_doc_localization=true"},
            {"Create document", "scan_action=0 doc_custom_quantity=false modify_prices=false doc_change_loc=false group_control_doc=1"},
            {"New stocktaking", "inv_doc_scan=0 inv_doc_quantity=false inv_doc_price=false inv_doc_change_loc=false inv_doc_loc=true"},
            {"Stocktaking documents", "inv_rel_scan=0 inv_rel_quantity=false inv_rel_change_loc=false inv_rel_loc=true inv_rel_sort=0"},
    };

    @Test
    public void everySettingTheScreensReadIsOfferedInItsGroupAndStoredWithTheReadersType() {
        // Each GROUPS entry holds a category title and space-separated key=default pairs. For
        // example, "decimal_places=2" splits into the key decimal_places and the value "2". Since
        // "2" is neither true nor false, it is checked as a CustomListPreference value.
        for (String[] group : GROUPS) {
            PreferenceCategory category = category(group[0]);
            for (String setting : group[1].split(" ")) {
                String key = setting.split("=")[0], value = setting.split("=")[1];
                // The key is looked up in its category only. A key sitting in another group gives
                // null there, and the check that follows fails.
                Preference preference = category.findPreference(key);
                if (value.equals("true") || value.equals("false")) {
                    assertEquals(key, Boolean.parseBoolean(value), ((CheckBoxPreference) preference).isChecked());
                } else {
                    assertEquals(key, value, ((CustomListPreference) preference).getValue());
                }
            }
        }

        click("group_control_doc");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list entry 2; settle then lets the list dialog close before the next tap.
        list.getListView().performItemClick(null, 2, 2);
        settle();
        // camera_scan starts unchecked, so one tap turns it on.
        click("camera_scan");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        // getInt would throw on a stored string, so this also proves the list choice is stored as
        // an int.
        assertEquals(2, preferences.getInt("group_control_doc", 1));
        assertTrue(preferences.getBoolean("camera_scan", false));

        // A fresh settings activity reads the stored int back and shows it as the list value "2".
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("2", ((CustomListPreference) fragment().findPreference("group_control_doc")).getValue());
    }

    @Test
    public void imageSizeErrorLogAndAppInfoShowWhatIsStored() {
        click("image_size");
        AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing stored, the size dialog opens with width 100.
        assertEquals("100", ((EditText) size.findViewById(R.id.image_width)).getText().toString());
        ((EditText) size.findViewById(R.id.image_width)).setText("320");
        ((EditText) size.findViewById(R.id.image_height)).setText("24o");
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(settings.getString(R.string.wrong_number_format), ShadowToast.getTextOfLatestToast());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(320, preferences.getInt("image_width", 100));
        assertEquals(100, preferences.getInt("image_height", 100));

        // After 205 errors are logged, the error table holds 201 rows, so the log does not grow
        // with every error.
        for (int i = 0; i < 205; i++) {
            Kolektor.logError((Throwable) new IllegalStateException("crash " + i));
        }
        try (Cursor errors = settings.getContentResolver().query(AppErrorContentDescriptor.Error.CONTENT_URI,
                AppErrorContentDescriptor.Error.projection, null, null, null)) {
            assertEquals(201, errors.getCount());
        }
        click("error_log");
        // The error screen's message begins with this test's class and method name, where the
        // exceptions were created.
        assertTrue(text(R.id.error_message).startsWith("eu.evratix.kolektor.settings.SettingsTest.imageSize"));
        // Back on a device; Robolectric's Activity.onBackPressed only finishes.
        settings.getFragmentManager().popBackStackImmediate();

        click("app_info");
        assertEquals("1.4.1", text(R.id.app_version));
        assertEquals("1.04.01", text(R.id.server_version));
        String device = text(R.id.device_identifier);
        // The identifier shown is the ANDROID_ID setting. Tapping its section copies it to the
        // clipboard and confirms with a toast.
        assertEquals(Settings.Secure.getString(settings.getContentResolver(), Settings.Secure.ANDROID_ID), device);
        settings.findViewById(R.id.section_identifier).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(device, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(settings.getString(R.string.identifier_copied), ShadowToast.getTextOfLatestToast());
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Searches only the screen's direct children by title. A missing group fails with an
     * AssertionError rather than returning null.
     */
    private PreferenceCategory category(String title) {
        PreferenceScreen screen = fragment().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(screen.getPreference(i).getTitle()))) return (PreferenceCategory) screen.getPreference(i);
        }
        throw new AssertionError("no group " + title);
    }

    private int warehouses() {
        // Counts the entries in the main screen's warehouse spinner.
        return ((Spinner) main.get().findViewById(R.id.typeStock)).getCount();
    }

    /** Opens Settings - New connection and applies the fields. */
    private AlertDialog newConnection(String name, String login, String password, String url) {
        click("new_connection");
        // The tap opens the preference's dialog, which is then fetched from the DialogPreference
        // so its fields can be filled.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) fragment().findPreference("new_connection")).getDialog();
        fill(dialog, name, login, password, url);
        return dialog;
    }

    private static void fill(AlertDialog dialog, String name, String login, String password, String url) {
        ((EditText) dialog.findViewById(R.id.inputName)).setText(name);
        ((EditText) dialog.findViewById(R.id.inputLogin)).setText(login);
        ((EditText) dialog.findViewById(R.id.inputPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.inputSource)).setText(url);
        // Save is tapped after all four fields are set. After a refusal the dialog stays open, so
        // the same dialog can be passed in again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private PreferenceFragment fragment() {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private ListView list() {
        return fragment().getView().findViewById(android.R.id.list);
    }

    /** Taps the preference with this key in the settings list. */
    private void click(String key) {
        ListView list = list();
        Preference preference = fragment().findPreference(key);
        // Matches the adapter item to the Preference by identity, because the list's positions
        // also count the category rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // settle lets whatever the tap opens come up before the caller looks for it.
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private String rowNames() {
        StringBuilder names = new StringBuilder();
        // Only rows attached to the list are read. Rows without a connection_name view, such as
        // plain preference rows, are skipped.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView name = list().getChildAt(i).findViewById(R.id.connection_name);
            if (name != null) names.append(name.getText()).append(' ');
        }
        return names.toString();
    }

    private View row(String name) {
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView text = list().getChildAt(i).findViewById(R.id.connection_name);
            if (text != null && text.getText().toString().equals(name)) return list().getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private boolean connected(String name) {
        // A row counts as connected when its connected view is visible.
        return row(name).findViewById(R.id.connected).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a connection row and picks a context menu item (0 connect, 1 modify, 2 remove). */
    private void choose(String name, int item) {
        // The long press opens a menu dialog, whose items are then picked by position.
        row(name).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        settle();
    }

    /** Lets the main thread run its due work and draw a frame, as it does before the user's next tap. */
    private static void settle() {
        // Runs the main looper's work that falls due within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The stored connections as "name:active ...". */
    private String connections() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = settings.getContentResolver().query(Connection.CONTENT_URI, Connection.projection, null, null, null)) {
            while (c.moveToNext()) rows.append(rows.length() > 0 ? " " : "").append(c.getString(1)).append(':').append(c.getInt(5));
        }
        return rows.toString();
    }

    private int id(String url) {
        try (Cursor c = settings.getContentResolver().query(Connection.CONTENT_URI, Connection.projection, "url=?", new String[]{url}, null)) {
            c.moveToFirst();
            // Column 0 of the row stored for this url is its id, which the "active" preference is
            // compared with.
            return c.getInt(0);
        }
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view, where an alert dialog shows its text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
