/*
 * Shows one saved connection as a preference row with its name, its URL and whether it is active,
 * and offers connect, modify and remove actions through a long-press context menu. The list and
 * index given to the constructor are shared by binding and by every menu action, and each reads
 * connDetails.get(position) at the moment it runs. onCreateView supplies the row layout and
 * onBindView fills it and attaches the menu. Menu choices are forwarded to the
 * ActionSelectedListener installed with setActionSelectedListener.
 */
package eu.evratix.kolektor.tools.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.database.connection.Connections;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class ConnectionPreference extends Preference {

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                           VARIABLES                            ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    private List<Connections> connDetails;
    /**
     * Receives the menu actions; each menu handler calls it without a check, so it has to be set
     * before a menu item is chosen.
     */
    private ActionSelectedListener actionSelectedListener;
    /**
     * Point at the views of the row bound most recently; onBindView looks them up again on every
     * bind.
     */
    private TextView connName, connIpAddress, connected;
    /**
     * Index into connDetails, fixed at construction; it is both the lookup index and, turned into
     * a string, the key passed to the listener, so 2 becomes "2".
     */
    private int position;

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                       DEBUG VARIABLES                          ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    private static final String DEBUG_TAG = "Connection Preference";

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                          CONSTRUCTORS                          ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    /**
     * Default constructor
     * @param context - current activity context
     * @param connDetails - connections details list
     * @param position - index of the shown connection in the list
     */
    public ConnectionPreference(Context context, List<Connections> connDetails, int position) {
        super(context);
        // The list is kept by reference, so later changes to it show at the next bind or menu
        // action; position has to stay a valid index, or get throws IndexOutOfBoundsException.
        this.connDetails = connDetails;
        this.position = position;
    }

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                        INHERITED METHODS                        ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    /**
     * method description:  Method inflates the connection layout as the preference view
     * @param parent default view
     * @return Returns when view created
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by the base class is not used; the row is inflated from simple_connection
        // with attachToRoot false, so the inflater does not add it to parent.
        super.onCreateView(parent);
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.simple_connection, parent, false);
    }

    /**
     * method description:  Methods implements layout to the view and assigns content to the view,
     *                      like text and the context menu shown on long click.
     * @param view A view which needs to be modified
     */
    @Override
    protected void onBindView(View view) {
        connName = (TextView) view.findViewById(R.id.connection_name);
        connIpAddress = (TextView) view.findViewById(R.id.connection_ip_address);
        connected = (TextView) view.findViewById(R.id.connected);

        // Name and URL are read from the connection at position on each bind, so a change to that
        // Connections object appears once the row is bound again.
        connName.setText(connDetails.get(position).getName());
        connIpAddress.setText(connDetails.get(position).getUrl());

        // The list reuses row views, so the label is hidden again for inactive connections.
        connected.setVisibility(connDetails.get(position).getActivate() == 1 ? View.VISIBLE : View.GONE);

        // Logs a debug trace under DEBUG_TAG on every bind.
        DataHandler.getHugeLogcat(DEBUG_TAG, "position is handled here");

        // Registering this listener makes a long press on the row open the action menu built by
        // longClickMenu.
        view.setOnCreateContextMenuListener(longClickMenu);
        view.setClickable(true);

        // The base class binding runs only after the custom fields are filled.
        super.onBindView(view);
    }

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                            SETTERS                              ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    /**
     * method description:  Assign the listener to the preference
     * @param actionSelectedListener Callback listener
     */
    public void setActionSelectedListener(ActionSelectedListener actionSelectedListener) {
        // Replaces any earlier listener; only the last one set receives the actions.
        this.actionSelectedListener = actionSelectedListener;
    }

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                          LISTENERS                              ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    private View.OnCreateContextMenuListener longClickMenu = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The menu is built anew from listview_options on each long press, and its items are
            // wired by index: index 0 connects, 1 modifies and 2 removes. Each handler returns
            // true to mark the click as handled. Reordering the menu resource changes which action
            // each entry fires.
            MenuInflater inflater = new MenuInflater(getContext());
            inflater.inflate(R.menu.listview_options, contextMenu);
            contextMenu.setHeaderTitle(R.string.choose_action);
            contextMenu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Sends the position key and the connection now at that index; for position 1
                    // that is "1" and connDetails.get(1).
                    actionSelectedListener.onConnect(String.valueOf(position), connDetails.get(position));
                    DataHandler.getHugeLogcat(DEBUG_TAG, "key0 " + position);
                    return true;
                }
            });

            contextMenu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Same pattern as connect, but forwarded to onModify for the same position.
                    actionSelectedListener.onModify(String.valueOf(position), connDetails.get(position));
                    DataHandler.getHugeLogcat(DEBUG_TAG, "key1 " + position);
                    return true;
                }
            });
            contextMenu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Same pattern again, forwarded to onRemove; the row itself does not change
                    // the list.
                    actionSelectedListener.onRemove(String.valueOf(position), connDetails.get(position));
                    DataHandler.getHugeLogcat(DEBUG_TAG, "key2 " + position);
                    return true;
                }
            });
        }
    };

    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //
    // ▓▓                      INTERFACE DECLARATION                      ▓▓ //
    // ▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓ //

    public interface ActionSelectedListener {
        /**
         * Each callback gets the row's position as a string key and the Connections object found
         * at that position when the item was chosen.
         */
        void onConnect(String key, Connections connections);
        void onModify(String key, Connections connections);
        void onRemove(String key, Connections connections);
    }
}
