/*
 * Lets a grid adapter reorder items by position and report its column count.
 */
package eu.evratix.kolektor.tools.draggable;

public interface DynamicGridAdapterInterface {

    void reorderItems(int originalPosition, int newPosition);
    boolean canReorder(int position);
    int getColumnCount();
}
