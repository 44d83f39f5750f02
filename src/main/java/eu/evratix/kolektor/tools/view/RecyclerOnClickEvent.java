/*
 * Callbacks for a tap or a long press on a location cell, given with its position.
 */
package eu.evratix.kolektor.tools.view;

import eu.evratix.kolektor.control_orders.RowItems;

public interface RecyclerOnClickEvent {

    void onClickListener(int position, RowItems.Location location);
    void onLongClickListener(int position, RowItems.Location location);
}
