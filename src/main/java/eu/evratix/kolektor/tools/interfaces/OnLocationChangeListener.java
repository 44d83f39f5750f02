/*
 * Callbacks for a location added or removed at an adapter position; removal also passes the
 * removed location and the list.
 */
package eu.evratix.kolektor.tools.interfaces;

import eu.evratix.kolektor.control_orders.RowItems;

import java.util.List;

public interface OnLocationChangeListener {

    void onLocationAdded(int adapterPosition);
    void onLocationRemoved(int adapterPosition, RowItems.Location removedLocation, List<RowItems.Location> locations);
}
