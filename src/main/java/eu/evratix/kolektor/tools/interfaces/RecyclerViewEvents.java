/*
 * Click, long-click and touch callbacks for a list row, keyed by adapter position.
 */
package eu.evratix.kolektor.tools.interfaces;

public interface RecyclerViewEvents {

    void onClickListener(int adapterPosition);
    boolean onLongClickListener(int adapterPosition);
    boolean onTouchListener(int adapterPosition);
}
