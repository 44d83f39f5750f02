/*
 * Declares one callback, onRemove, which receives an int position.
 */
package eu.evratix.kolektor.locations;

public interface ProductClickListener {
    void onRemove(int position);
}
