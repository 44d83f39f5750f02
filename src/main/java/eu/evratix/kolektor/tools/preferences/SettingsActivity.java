/*
 * Settings screen that hosts a SettingsFragment in settings_container and swaps in sub-pages on
 * the back stack. The fragment builds its list from R.xml.settings and adds one
 * ConnectionPreference per connection row from the provider. Each row reports connect, modify and
 * remove back to this activity, which writes the change through the ContentResolver. The
 * fragment's ContentObserver then rebuilds the rows, so the list follows the table without the
 * activity touching it. A change that affects the active connection clears the session and sets
 * MainActivity.needRefresh.
 */
package eu.evratix.kolektor.tools.preferences;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.database.connection.Connections;
import eu.evratix.kolektor.database.connection.ConnectionsContentDescriptor;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.preferences.default_prefs.CustomListPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: the server connections (new, connect, edit, remove), the app settings from
 * R.xml.settings, and the AppInfo and ShowErrorMessage pages.
 */
public class SettingsActivity extends AppCompatActivity implements ConnectionPreference.ActionSelectedListener,
        PreferenceFragment.OnPreferenceStartFragmentCallback {

    /**
     * Shared-preference key that holds the row id of the active connection; onConnect writes it.
     */
    private static final String ACTIVE_CONNECTION_ID = "active";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, since it supplies both the toolbar and
        // settings_container.
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null once setSupportActionBar has run.
        getSupportActionBar().setTitle(R.string.settings_title);

        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Opens the fragment named by a preference (AppInfo, ShowErrorMessage); back returns to the list.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // getFragment is the class name given in the preference's XML, and its extras become the
        // fragment's arguments.
        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();
        // Returning true tells the calling PreferenceFragment that the switch is handled here.
        return true;
    }

    /**
     * Makes the chosen connection the only active one. The empty session makes MainActivity log in
     * again with it when it resumes.
     */
    @Override
    public void onConnect(String key, Connections connections) {
        // The first update has no selection, so it clears the flag on every row. It must run
        // before the second one, or it would also clear the row just chosen. This order leaves
        // exactly one active row.
        ContentValues inactive = new ContentValues();
        inactive.put(ConnectionsContentDescriptor.Connection.ConnectionsColumns.CONNECTION_ACTIVATE, 0);
        getContentResolver().update(ConnectionsContentDescriptor.Connection.CONTENT_URI, inactive, null, null);

        ContentValues active = new ContentValues();
        active.put(ConnectionsContentDescriptor.Connection.ConnectionsColumns.CONNECTION_ACTIVATE, 1);
        // rowUri limits this update to the chosen row, for example CONTENT_URI/7 for row id 7.
        getContentResolver().update(rowUri(connections), active, null, null);

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(ACTIVE_CONNECTION_ID, connections.getRowID()).apply();
        Kolektor.getInstance().setSession("");
        MainActivity.needRefresh = true;
    }

    /**
     * Edits name, login, password and address in the NewConnection layout. The data is saved
     * without a test login.
     */
    @Override
    public void onModify(String key, final Connections connections) {
        // There is no parent here because the dialog supplies the view's parent.
        View view = getLayoutInflater().inflate(R.layout.activity_new_connect, null);
        final EditText name = (EditText) view.findViewById(R.id.inputName);
        final EditText login = (EditText) view.findViewById(R.id.inputLogin);
        final EditText password = (EditText) view.findViewById(R.id.inputPassword);
        final EditText url = (EditText) view.findViewById(R.id.inputSource);

        name.setText(connections.getName());
        login.setText(connections.getLogin());
        password.setText(connections.getPassword());
        url.setText(connections.getUrl());

        // The buttons get null listeners here; Apply gets its real listener once the dialog is
        // shown.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCustomTitle(new DataHandler().setDialogTitle(this, getString(R.string.settings_modify_connection)))
                .setView(view)
                .setPositiveButton(R.string.button_apply, null)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
        dialog.show();

        // getButton only returns the buttons after show() has built the dialog, so the colouring
        // must come after show().
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.evratix_dark_orange));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.evratix_dark_orange));
        // Set after show() so that a refused Apply keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in NewConnection, the password may be empty.
                if (name.getText().length() == 0 || login.getText().length() == 0 || url.getText().length() == 0) {
                    // Returning without dismiss keeps the dialog open with the typed text intact.
                    Toast.makeText(SettingsActivity.this, R.string.connection_empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The old activate flag is copied, so an edit never changes which connection is
                // active. The target row comes from rowUri of the original object, not from the
                // new one.
                Connections changed = new Connections(name.getText().toString(), login.getText().toString(),
                        password.getText().toString(), url.getText().toString(), connections.getActivate());
                getContentResolver().update(rowUri(connections),
                        ConnectionsContentDescriptor.Connection.toContentValues(changed), null, null);

                // Only an edit of the active connection makes the current session stale.
                if (connections.getActivate() == 1) {
                    Kolektor.getInstance().setSession("");
                    MainActivity.needRefresh = true;
                }
                Toast.makeText(SettingsActivity.this, R.string.connection_saved, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRemove(String key, Connections connections) {
        // Deleting fires the fragment's observer, which drops the row from the list.
        getContentResolver().delete(rowUri(connections), null, null);

        // Removing the active connection leaves no active row, so the session is cleared and
        // MainActivity reloads.
        if (connections.getActivate() == 1) {
            Kolektor.getInstance().setSession("");
            MainActivity.needRefresh = true;
        }
    }

    private Uri rowUri(Connections connections) {
        // ContentUris appends the row id as the last path segment of the table URI.
        return ContentUris.withAppendedId(ConnectionsContentDescriptor.Connection.CONTENT_URI, connections.getRowID());
    }

    /**
     * The preference list. Connection rows are rebuilt whenever the connections table changes.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private SharedPreferences preferences;
        private PreferenceCategory connectionsCategory;
        private List<ConnectionPreference> connectionRows = new ArrayList<>();

        /**
         * The Handler is built when the fragment is built, on the main thread, so onChange runs
         * where preferences may be changed.
         */
        private ContentObserver connectionsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // selfChange is not looked at; every notice reloads all rows.
                showConnections();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before findPreference can find the "connections" category.
            addPreferencesFromResource(R.xml.settings);

            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            connectionsCategory = (PreferenceCategory) findPreference("connections");

            bindIntLists(getPreferenceScreen());
            // This fills the list once; after that, changes arrive through the observer.
            showConnections();

            // NewConnection only inserts; the provider's change notification brings the new row here.
            getActivity().getContentResolver().registerContentObserver(
                    ConnectionsContentDescriptor.Connection.CONTENT_URI, true, connectionsObserver);
        }

        @Override
        public void onDestroy() {
            // This pairs with the registration in onCreate. Without it the observer outlives the
            // fragment and keeps rebuilding rows for a screen that is gone.
            getActivity().getContentResolver().unregisterContentObserver(connectionsObserver);
            super.onDestroy();
        }

        private void showConnections() {
            // Only the rows this method added are removed, so any preference the XML puts in the
            // category stays.
            for (ConnectionPreference row : connectionRows) {
                connectionsCategory.removePreference(row);
            }
            connectionRows.clear();

            List<Connections> connections = new ArrayList<>();
            // With no selection or sort order, the query returns every connection in the
            // provider's default order.
            Cursor cursor = getActivity().getContentResolver().query(ConnectionsContentDescriptor.Connection.CONTENT_URI,
                    ConnectionsContentDescriptor.Connection.projection, null, null, null);
            // On a null cursor the category is left with no connection rows.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    connections.add(ConnectionsContentDescriptor.Connection.populate(cursor));
                }
                cursor.close();
            }

            for (int i = 0; i < connections.size(); i++) {
                // Each row gets the whole list and its own index i.
                ConnectionPreference row = new ConnectionPreference(getActivity(), connections, i);
                // The cast needs the fragment to be hosted by SettingsActivity.
                row.setActionSelectedListener((SettingsActivity) getActivity());
                connectionsCategory.addPreference(row);
                connectionRows.add(row);
            }
        }

        /**
         * Every CustomListPreference in settings.xml is an int setting. The screens read them with
         * getInt, so the chosen value is stored with putInt instead of the list's own String.
         */
        private void bindIntLists(PreferenceGroup group) {
            // This walks depth-first, so lists inside nested categories or screens are bound too.
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    bindIntLists((PreferenceGroup) preference);
                } else if (preference instanceof CustomListPreference) {
                    bindIntList((CustomListPreference) preference);
                }
            }
        }

        private void bindIntList(final CustomListPreference list) {
            // Without a stored value the list keeps its android:defaultValue.
            if (preferences.contains(list.getKey())) {
                // The stored int is turned into the list's String form. For example, a stored 2
                // selects the entry whose value is "2". The 0 default is never used, because
                // contains was checked first.
                list.setValue(String.valueOf(preferences.getInt(list.getKey(), 0)));
            }
            // The summary shows the entry label that matches the current value.
            list.setSummary(list.getEntry());
            // The String overload only sets the list dialog's header text.
            list.setTitle(list.getTitle().toString());

            list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Every entry value must be a decimal integer, since parseInt turns the chosen
                    // String into the int that is stored.
                    preferences.edit().putInt(preference.getKey(), Integer.parseInt((String) newValue)).apply();
                    // findIndexOfValue maps the chosen value back to its label. This needs
                    // newValue to be one of the list's entry values.
                    preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
                    // Returning true lets the list accept newValue as its selected value.
                    return true;
                }
            });
        }
    }
}
